// Stand-in for Minecraft's net.minecraft.advancements.AdvancementHolder: only what this project uses (see README).
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

/** An advancement loaded from data, known by its id. */
public record AdvancementHolder(Identifier id) {
}
