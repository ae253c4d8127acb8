// Stand-in for Farmer's Delight's vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity: only what this project uses (see README).
package vectorwing.farmersdelight.common.block.entity;

import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import vectorwing.farmersdelight.common.inventory.ItemStackHandler;
import vectorwing.farmersdelight.common.registry.ModBlockEntityTypes;

/**
 * The top of a stove: six slots that each cook one item by its campfire recipe; a cooked item
 * pops out above the stove.
 */
public abstract class AbstractStoveBlockEntity extends BlockEntity {
    private static final int SLOTS = 6;

    private final ItemStackHandler items = new ItemStackHandler(SLOTS);
    private final int[] cooked = new int[SLOTS];
    private final int[] cookTimes = new int[SLOTS];

    protected AbstractStoveBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntityTypes.STOVE.get(), pos, state);
    }

    public ItemStackHandler getItems() {
        return items;
    }

    /** The first empty slot, or -1 when all six are taken. */
    public int getNextEmptySlot() {
        return IntStream.range(0, SLOTS).filter(i -> items.getStackInSlot(i).isEmpty()).findFirst().orElse(-1);
    }

    public boolean isEmpty() {
        return streamItems().allMatch(ItemStack::isEmpty);
    }

    public Stream<ItemStack> streamItems() {
        return IntStream.range(0, SLOTS).mapToObj(items::getStackInSlot);
    }

    public Optional<RecipeHolder<CampfireCookingRecipe>> getCookingRecipe(ItemStack stack) {
        if (level == null || stack.isEmpty()) return Optional.empty();
        return level.recipeAccess().getRecipeFor(RecipeType.CAMPFIRE_COOKING, new SingleRecipeInput(stack), level);
    }

    /** Takes one of the stack into the next empty slot, to cook by the recipe; false when all slots are taken. */
    public boolean placeFood(Entity by, ItemStack stack, RecipeHolder<CampfireCookingRecipe> recipe) {
        int slot = getNextEmptySlot();
        if (slot < 0 || stack.isEmpty()) return false;
        items.setStackInSlot(slot, stack.split(1));
        cooked[slot] = 0;
        cookTimes[slot] = recipe.value().cookingTime();
        setChanged();
        return true;
    }

    /** One tick on a lit stove. */
    public void cook(Level level) {
        for (int slot = 0; slot < SLOTS; slot++) {
            ItemStack raw = items.getStackInSlot(slot);
            if (raw.isEmpty() || ++cooked[slot] < cookTimes[slot]) continue;
            ItemStack done = getCookingRecipe(raw).map(r -> r.value().assemble(new SingleRecipeInput(raw))).orElse(raw);
            items.setStackInSlot(slot, ItemStack.EMPTY);
            Block.popResource(level, worldPosition.above(), done);
            setChanged();
        }
    }
}
