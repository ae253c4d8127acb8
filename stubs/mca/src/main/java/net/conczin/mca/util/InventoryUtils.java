// Stand-in for MCA's net.conczin.mca.util.InventoryUtils: only what this project uses (see README).
package net.conczin.mca.util;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

/** Item checks MCA shares. */
public final class InventoryUtils {
    private InventoryUtils() {
    }

    /** A melee weapon: anything with a weapon component. */
    public static boolean isWeapon(ItemStack stack) {
        return !stack.isEmpty() && stack.has(DataComponents.WEAPON);
    }
}
