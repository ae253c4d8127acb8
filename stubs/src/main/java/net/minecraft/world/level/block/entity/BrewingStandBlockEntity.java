// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BrewingStandBlockEntity: only what this project uses (see README).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionBrewing;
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
    /** Ticks a brew takes. */
    private static final int BREW_TIME = 400;
    /** Brews one blaze powder fuels. */
    private static final int FUEL_USES = 20;

    private final ContainerData dataAccess = new SimpleContainerData(2);
    /** The ingredient the brew under way started with; taking it out stops the brew. */
    private Item brewing;

    public BrewingStandBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BREWING_STAND, pos, state, 5);
    }

    /**
     * One tick of the brewing stand on the server. With no fuel uses left, brewing fuel in slot 4
     * gives 20. A brew starts, at the cost of one use, when the ingredient in slot 3 mixes with a
     * bottle in slots 0 to 2; it stops when that no longer holds or the ingredient changes, and
     * after 400 ticks each bottle becomes its mix and one ingredient is used up.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, BrewingStandBlockEntity stand) {
        ContainerData data = stand.dataAccess;
        ItemStack fuel = stand.getItem(4);
        if (data.get(1) <= 0 && fuel.is(ItemTags.BREWING_FUEL)) {
            data.set(1, FUEL_USES);
            fuel.shrink(1);
            stand.setChanged();
        }
        PotionBrewing brewing = level.potionBrewing();
        ItemStack ingredient = stand.getItem(3);
        boolean brewable = stand.brewable(brewing);
        if (data.get(0) > 0) {
            data.set(0, data.get(0) - 1);
            if (data.get(0) == 0 && brewable) {
                for (int slot = 0; slot < 3; slot++) stand.setItem(slot, brewing.mix(ingredient, stand.getItem(slot)));
                ingredient.shrink(1);
            } else if (!brewable || !ingredient.is(stand.brewing)) {
                data.set(0, 0);
            }
            stand.setChanged();
        } else if (brewable && data.get(1) > 0) {
            data.set(1, data.get(1) - 1);
            data.set(0, BREW_TIME);
            stand.brewing = ingredient.getItem();
            stand.setChanged();
        }
    }

    /** The ingredient is one, and it mixes with at least one of the bottles. */
    private boolean brewable(PotionBrewing brewing) {
        ItemStack ingredient = getItem(3);
        if (ingredient.isEmpty() || !brewing.isIngredient(ingredient)) return false;
        for (int slot = 0; slot < 3; slot++) {
            if (brewing.hasMix(getItem(slot), ingredient)) return true;
        }
        return false;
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
