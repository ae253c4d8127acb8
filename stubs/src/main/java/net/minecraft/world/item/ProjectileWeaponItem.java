// Stand-in for Minecraft's net.minecraft.world.item.ProjectileWeaponItem: only what this project uses (see README).
package net.minecraft.world.item;

/** The kind of item that shoots: bows and crossbows. */
public abstract class ProjectileWeaponItem extends Item {
    protected ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }
}
