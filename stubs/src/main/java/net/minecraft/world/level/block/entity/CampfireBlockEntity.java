// Stand-in for Minecraft's net.minecraft.world.level.block.entity.CampfireBlockEntity: only what this project uses (see README).
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The four items cooking on a campfire, with each slot's progress and the cooking time its
 * recipe needs. While the fire is lit, each tick adds one to every filled slot's progress; a slot
 * that reaches its time drops the cooked item beside the fire and empties.
 */
public class CampfireBlockEntity extends BlockEntity {
    private static final int SLOTS = 4;

    private final List<ItemStack> items = new ArrayList<>(SLOTS);
    /** Protected, so the host can give them the accessor a mod's mixin would add. */
    protected final int[] cookingProgress = new int[SLOTS];
    protected final int[] cookingTime = new int[SLOTS];

    public CampfireBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CAMPFIRE, pos, state);
        for (int i = 0; i < SLOTS; i++) items.add(ItemStack.EMPTY);
    }

    /** The slots themselves; setting an element sets that slot. */
    public List<ItemStack> getItems() {
        return items;
    }

    /**
     * Puts one of the stack into the first empty slot, when a campfire recipe takes it; the
     * stack loses that one. Returns whether it went in.
     */
    public boolean placeFood(ServerLevel level, LivingEntity by, ItemStack stack) {
        Optional<RecipeHolder<CampfireCookingRecipe>> recipe = recipeFor(level, stack);
        if (recipe.isEmpty()) return false;
        for (int slot = 0; slot < SLOTS; slot++) {
            if (!items.get(slot).isEmpty()) continue;
            cookingTime[slot] = recipe.get().value().cookingTime();
            cookingProgress[slot] = 0;
            items.set(slot, stack.split(1));
            setChanged();
            return true;
        }
        return false;
    }

    /** One tick: cooking goes on while the campfire is lit. */
    public static void cookTick(ServerLevel level, BlockPos pos, BlockState state, CampfireBlockEntity campfire) {
        if (!state.hasProperty(CampfireBlock.LIT) || !state.getValue(CampfireBlock.LIT)) return;
        boolean changed = false;
        for (int slot = 0; slot < SLOTS; slot++) {
            ItemStack raw = campfire.items.get(slot);
            if (raw.isEmpty()) continue;
            changed = true;
            campfire.cookingProgress[slot]++;
            if (campfire.cookingProgress[slot] < campfire.cookingTime[slot]) continue;
            SingleRecipeInput input = new SingleRecipeInput(raw);
            ItemStack cooked = recipeFor(level, raw).map(r -> r.value().assemble(input)).orElse(raw);
            Block.popResource(level, pos, cooked);
            campfire.items.set(slot, ItemStack.EMPTY);
            campfire.cookingProgress[slot] = 0;
        }
        if (changed) campfire.setChanged();
    }

    private static Optional<RecipeHolder<CampfireCookingRecipe>> recipeFor(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return Optional.empty();
        return level.recipeAccess().getRecipeFor(RecipeType.CAMPFIRE_COOKING, new SingleRecipeInput(stack), level);
    }
}
