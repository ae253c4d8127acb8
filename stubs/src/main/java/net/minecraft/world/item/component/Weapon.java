// Stand-in for Minecraft's net.minecraft.world.item.component.Weapon: only what this project uses (see README).
package net.minecraft.world.item.component;

/** The item component of a weapon: the damage it takes for each attack. */
public record Weapon(int itemDamagePerAttack) {
}
