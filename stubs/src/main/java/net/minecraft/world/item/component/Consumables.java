// Stand-in for Minecraft's net.minecraft.world.item.component.Consumables: only what this project uses (see README).
package net.minecraft.world.item.component;

/** The usual consumable components. */
public final class Consumables {
    private Consumables() {}

    public static final Consumable DEFAULT_FOOD = new Consumable(32);
    public static final Consumable DEFAULT_DRINK = new Consumable(32);
}
