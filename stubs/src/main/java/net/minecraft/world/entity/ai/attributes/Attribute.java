// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute: only what this project uses (see README).
package net.minecraft.world.entity.ai.attributes;

/** A numeric trait of a living entity, with the value it has unless something changes it. */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    public Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return descriptionId;
    }

    public double getDefaultValue() {
        return defaultValue;
    }
}
