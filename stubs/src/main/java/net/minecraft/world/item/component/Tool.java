// Stand-in for Minecraft's net.minecraft.world.item.component.Tool: only what this project uses (see README).
package net.minecraft.world.item.component;

/** The item component of a tool: the damage it takes for each block it mines. */
public record Tool(int damagePerBlock) {
}
