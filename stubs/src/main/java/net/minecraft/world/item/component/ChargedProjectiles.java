// Stand-in for Minecraft's net.minecraft.world.item.component.ChargedProjectiles: only what this project uses (see README).
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The item component of a loaded crossbow: the projectiles it holds. */
public record ChargedProjectiles(List<ItemStack> items) {
    public boolean isEmpty() {
        return items.isEmpty();
    }
}
