// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BrewingStandBlockEntity: only what this project uses (see README).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A brewing stand: slots 0 to 2 hold bottles, 3 the ingredient, 4 the fuel. Its data holds the
 * brew time left (0) and the fuel uses left (1). From above the ingredient is reached, from the
 * sides the bottles and the fuel, from below the bottles and the ingredient.
 */
public class BrewingStandBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    private final ContainerData dataAccess = new SimpleContainerData(2);

    public BrewingStandBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BREWING_STAND, pos, state, 5);
    }

    /** One tick of the brewing stand on the server. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, BrewingStandBlockEntity stand) {
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return side == Direction.UP ? new int[] {3} : side == Direction.DOWN ? new int[] {0, 1, 2, 3} : new int[] {0, 1, 2, 4};
    }

    /** The ingredient slot takes a brewing ingredient, the fuel slot brewing fuel, an empty bottle slot a bottle. */
    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        if (slot == 3) return getLevel() != null && getLevel().potionBrewing().isIngredient(stack);
        if (slot == 4) return stack.is(ItemTags.BREWING_FUEL);
        return (stack.is(Items.POTION) || stack.is(Items.GLASS_BOTTLE)) && getItem(slot).isEmpty();
    }
}
