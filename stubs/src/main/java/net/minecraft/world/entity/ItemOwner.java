// Stand-in for Minecraft's net.minecraft.world.entity.ItemOwner: only what this project uses (see README).
package net.minecraft.world.entity;

/** Something that holds an item being shown (the project only passes it along). */
public interface ItemOwner {
}
