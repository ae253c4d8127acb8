// Stand-in for Farmer's Delight's vectorwing.farmersdelight.common.block.entity.SkilletBlockEntity: only what this project uses (see README).
package vectorwing.farmersdelight.common.block.entity;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import vectorwing.farmersdelight.common.block.SkilletBlock;
import vectorwing.farmersdelight.common.registry.ModBlockEntityTypes;

/** A skillet's stack of food, cooked one item at a time by its campfire recipe; each cooked item pops out. */
public class SkilletBlockEntity extends BlockEntity {
    private ItemStack storedStack = ItemStack.EMPTY;
    private ItemStack skillet = ItemStack.EMPTY;
    private int cooked;

    public SkilletBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntityTypes.SKILLET.get(), pos, state);
    }

    public ItemStack getStoredStack() {
        return storedStack;
    }

    /** The skillet as an item: the one it was placed from, or the block's own. */
    public ItemStack getSkilletAsItem() {
        return skillet.isEmpty() ? new ItemStack(getBlockState().getBlock().asItem()) : skillet.copy();
    }

    /** Remembers the item the skillet was placed from. */
    public void applyComponentsFromItemStack(ItemStack item) {
        skillet = item.copyWithCount(1);
    }

    /** Takes what fits of a cookable stack; returns the rest. */
    public ItemStack addItemToCook(ItemStack stack, Player player, Level level) {
        if (recipe(stack, level).isEmpty()) return stack;
        if (storedStack.isEmpty()) {
            storedStack = stack.copy();
            cooked = 0;
            setChanged();
            return ItemStack.EMPTY;
        }
        if (!ItemStack.isSameItemSameComponents(storedStack, stack)) return stack;
        int moved = Math.min(stack.getCount(), storedStack.getMaxStackSize() - storedStack.getCount());
        storedStack.grow(moved);
        setChanged();
        return stack.copyWithCount(stack.getCount() - moved);
    }

    /** One tick on a heat source. */
    public void cook(Level level) {
        Optional<RecipeHolder<CampfireCookingRecipe>> recipe = recipe(storedStack, level);
        if (recipe.isEmpty()) return;
        if (++cooked < SkilletBlock.getSkilletCookingTime(recipe.get().value().cookingTime(), 0)) return;
        cooked = 0;
        Block.popResource(level, worldPosition, recipe.get().value().assemble(new SingleRecipeInput(storedStack)));
        storedStack.shrink(1);
        setChanged();
    }

    private static Optional<RecipeHolder<CampfireCookingRecipe>> recipe(ItemStack stack, Level level) {
        if (stack.isEmpty()) return Optional.empty();
        return level.recipeAccess().getRecipeFor(RecipeType.CAMPFIRE_COOKING, new SingleRecipeInput(stack), level);
    }
}
