// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderTypes: only what this project uses (see README).
package net.minecraft.client.renderer.rendertype;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** The render types the mod asks for; one instance per kind and texture. */
public final class RenderTypes {
    private static final Map<String, RenderType> CACHE = new HashMap<>();
    private static final RenderType LINES = new RenderType("lines", null);

    private RenderTypes() {
    }

    public static RenderType entityCutout(Identifier texture) {
        return textured("entity_cutout", texture);
    }

    public static RenderType entityCutoutCull(Identifier texture) {
        return textured("entity_cutout_cull", texture);
    }

    public static RenderType lines() {
        return LINES;
    }

    private static synchronized RenderType textured(String name, Identifier texture) {
        return CACHE.computeIfAbsent(name + "|" + texture, key -> new RenderType(name, texture));
    }
}
