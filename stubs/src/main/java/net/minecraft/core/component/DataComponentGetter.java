// Stand-in for Minecraft's net.minecraft.core.component.DataComponentGetter: only what this project uses (see README).
package net.minecraft.core.component;

/** Something that holds component values by type. */
public interface DataComponentGetter {
    /** The value of the component, or null when absent. */
    <T> T get(DataComponentType<? extends T> type);
}
