// Stand-in for Minecraft's net.minecraft.world.item.component.BlocksAttacks: only what this project uses (see README).
package net.minecraft.world.item.component;

/** The item component of an item that blocks attacks, such as a shield. */
public record BlocksAttacks() {
}
