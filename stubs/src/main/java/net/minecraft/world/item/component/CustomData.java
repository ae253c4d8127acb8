// Stand-in for Minecraft's net.minecraft.world.item.component.CustomData: only what this project uses (see README).
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

/** The item component holding free-form data in a compound tag of its own. */
public final class CustomData {
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    /** Custom data holding a copy of {@code tag}. */
    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    /** A copy of the data, free to change. */
    public CompoundTag copyTag() {
        return tag.copy();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomData other && tag.equals(other.tag);
    }

    @Override
    public int hashCode() { return tag.hashCode(); }

    @Override
    public String toString() { return "CustomData" + tag; }
}
