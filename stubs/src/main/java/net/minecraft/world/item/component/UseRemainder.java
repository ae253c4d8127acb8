// Stand-in for Minecraft's net.minecraft.world.item.component.UseRemainder: only what this project uses (see README).
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemStack;

/** The item component naming what is left once the item is used up, such as an empty bottle. */
public record UseRemainder(ItemStack convertInto) {
    @Override
    public boolean equals(Object o) {
        return o instanceof UseRemainder other && ItemStack.matches(convertInto, other.convertInto);
    }

    @Override
    public int hashCode() { return convertInto.getItem().hashCode(); }
}
