// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab: only what this project uses (see README).
package net.minecraft.world.item;

/** A tab of the creative inventory; only named by key here. */
public class CreativeModeTab {
}
