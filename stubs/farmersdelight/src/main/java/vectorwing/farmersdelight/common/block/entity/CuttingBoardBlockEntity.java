// Stand-in for Farmer's Delight's vectorwing.farmersdelight.common.block.entity.CuttingBoardBlockEntity: only what this project uses (see README).
package vectorwing.farmersdelight.common.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe;
import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipeInput;
import vectorwing.farmersdelight.common.registry.ModBlockEntityTypes;
import vectorwing.farmersdelight.common.registry.ModRecipeTypes;

/**
 * A cutting board: holds one item, either something to cut or a tool carved into it for show.
 * Cutting with a tool pops the recipe's results out above the board and wears the tool by one.
 */
public class CuttingBoardBlockEntity extends BlockEntity {
    private ItemStack stored = ItemStack.EMPTY;
    private boolean carving;

    public CuttingBoardBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntityTypes.CUTTING_BOARD.get(), pos, state);
    }

    public ItemStack getStoredItem() {
        return stored;
    }

    public boolean isEmpty() {
        return stored.isEmpty();
    }

    /** Whether the stored item is a tool carved into the board. */
    public boolean isItemCarvingBoard() {
        return carving;
    }

    /** Puts one of the stack on an empty board; returns the rest (all of it when the board is taken). */
    public ItemStack addItem(ItemStack stack) {
        if (!isEmpty() || stack.isEmpty()) return stack;
        stored = stack.split(1);
        carving = false;
        setChanged();
        return stack;
    }

    /** Takes the stored item off the board. */
    public ItemStack removeItem() {
        ItemStack taken = stored;
        stored = ItemStack.EMPTY;
        carving = false;
        setChanged();
        return taken;
    }

    /** Carves the tool into an empty board; false when the board is taken. */
    public boolean carveToolOnBoard(ItemStack tool) {
        if (!isEmpty() || tool.isEmpty()) return false;
        stored = tool.split(1);
        carving = true;
        return true;
    }

    /** Cuts the stored item with the tool by a cutting recipe; false when none fits. */
    public boolean processStoredItemUsingTool(ItemStack tool, Player player) {
        if (level == null || carving || isEmpty()) return false;
        RecipeHolder<CuttingBoardRecipe> recipe = level.recipeAccess()
            .getRecipeFor(ModRecipeTypes.CUTTING.get(), new CuttingBoardRecipeInput(stored, tool), level).orElse(null);
        if (recipe == null) return false;
        for (ItemStackTemplate result : recipe.value().getResults()) Block.popResource(level, worldPosition.above(), result.create());
        if (tool.isDamageableItem()) tool.setDamageValue(tool.getDamageValue() + 1);
        removeItem();
        return true;
    }
}
