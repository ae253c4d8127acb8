// Stand-in for Minecraft's net.minecraft.world.item.component.DyedItemColor: only what this project uses (see README).
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

/** The item component of a dyed item: its colour as 0xRRGGBB. */
public record DyedItemColor(int rgb) {
    /**
     * Dyes {@code stack}: its colour becomes the average of its current colour (if dyed) and the
     * dyes. Returns the stack, or null when there is no dye or no stack.
     */
    public static ItemStack applyDyes(ItemStack stack, List<DyeColor> dyes) {
        if (stack.isEmpty() || dyes.isEmpty()) return null;
        int red = 0;
        int green = 0;
        int blue = 0;
        int parts = 0;
        DyedItemColor current = stack.get(DataComponents.DYED_COLOR);
        if (current != null) {
            red += (current.rgb() >> 16) & 0xFF;
            green += (current.rgb() >> 8) & 0xFF;
            blue += current.rgb() & 0xFF;
            parts++;
        }
        for (DyeColor dye : dyes) {
            int rgb = dye.getTextureDiffuseColor();
            red += (rgb >> 16) & 0xFF;
            green += (rgb >> 8) & 0xFF;
            blue += rgb & 0xFF;
            parts++;
        }
        stack.set(DataComponents.DYED_COLOR, new DyedItemColor(((red / parts) << 16) | ((green / parts) << 8) | (blue / parts)));
        return stack;
    }
}
