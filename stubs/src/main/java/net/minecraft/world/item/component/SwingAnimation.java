// Stand-in for Minecraft's net.minecraft.world.item.component.SwingAnimation: only what this project uses (see README).
package net.minecraft.world.item.component;

/** How an item is swung: the swing lasts {@code duration} ticks. */
public record SwingAnimation(int duration) {
    /** The swing of an item that sets no swing of its own. */
    public static final SwingAnimation DEFAULT = new SwingAnimation(6);
}
