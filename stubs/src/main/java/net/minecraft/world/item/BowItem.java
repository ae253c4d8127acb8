// Stand-in for Minecraft's net.minecraft.world.item.BowItem: only what this project uses (see README).
package net.minecraft.world.item;

/** A bow. */
public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) {
        super(properties);
    }
}
