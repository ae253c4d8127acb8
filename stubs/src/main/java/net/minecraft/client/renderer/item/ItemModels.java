// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemModels: only what this project uses (see README).
package net.minecraft.client.renderer.item;

import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** The item model types: each type id maps to the codec that reads that type. */
public final class ItemModels {
    public static final Map<Identifier, MapCodec<? extends ItemModel.Unbaked>> ID_MAPPER = new LinkedHashMap<>();

    private ItemModels() {
    }
}
