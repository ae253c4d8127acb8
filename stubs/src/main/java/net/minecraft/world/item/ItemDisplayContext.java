// Stand-in for Minecraft's net.minecraft.world.item.ItemDisplayContext: only what this project uses (see README).
package net.minecraft.world.item;

/** Where an item is shown, which picks its display transform. */
public enum ItemDisplayContext {
    THIRD_PERSON_LEFT_HAND,
    THIRD_PERSON_RIGHT_HAND,
    GUI,
    FIXED
}
