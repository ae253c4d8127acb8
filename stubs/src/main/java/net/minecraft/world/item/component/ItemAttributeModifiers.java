// Stand-in for Minecraft's net.minecraft.world.item.component.ItemAttributeModifiers: only what this project uses (see README).
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;

/** The item component that adds to attributes while the item is in a slot. */
public record ItemAttributeModifiers(List<Entry> modifiers) {
    /** {@code base} plus what this item adds to {@code attribute} while in {@code slot}. */
    public double compute(Holder<Attribute> attribute, double base, EquipmentSlot slot) {
        double value = base;
        for (Entry entry : modifiers) {
            if (entry.attribute().equals(attribute) && entry.slot() == slot) value += entry.amount();
        }
        return value;
    }

    /** Adds {@code amount} to {@code attribute} in {@code slot}. */
    public record Entry(Holder<Attribute> attribute, double amount, EquipmentSlot slot) {
    }
}
