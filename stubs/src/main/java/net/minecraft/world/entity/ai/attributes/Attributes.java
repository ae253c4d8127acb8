// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes: only what this project uses (see README).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    /** How far, in blocks, a mob looks around itself. */
    public static final Holder<Attribute> FOLLOW_RANGE =
        Holder.direct(new Attribute("attribute.name.follow_range", 32.0));

    /** Armour points. */
    public static final Holder<Attribute> ARMOR =
        Holder.direct(new Attribute("attribute.name.armor", 0.0));

    /** The damage of a melee hit. */
    public static final Holder<Attribute> ATTACK_DAMAGE =
        Holder.direct(new Attribute("attribute.name.attack_damage", 2.0));

    private Attributes() {
    }
}
