// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: only what this project uses (see README).
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.CardinalLighting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** The level as the client sees it. One biome everywhere (no world generation here). */
public class ClientLevel extends Level implements BlockAndTintGetter {
    private final Holder<Biome> biome;
    private final LevelLightEngine lightEngine;
    private final CardinalLighting cardinalLighting = CardinalLighting.DEFAULT;

    public ClientLevel(ResourceKey<Level> dimension, Holder<Biome> biome, LevelLightEngine lightEngine) {
        super(dimension);
        this.biome = biome;
        this.lightEngine = lightEngine;
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    /**
     * Ignores pos and gives the one biome passed to the constructor, unlike Minecraft, where the
     * biome depends on the position.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    public CardinalLighting cardinalLighting() {
        return cardinalLighting;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }
}
