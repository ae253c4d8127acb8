// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderType: only what this project uses (see README).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** How geometry is drawn: a named kind and, for textured kinds, the texture (else null). Holds no GPU state. */
public record RenderType(String name, Identifier texture) {
}
