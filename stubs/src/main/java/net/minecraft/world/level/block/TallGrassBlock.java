// Stand-in for Minecraft's net.minecraft.world.level.block.TallGrassBlock: only what this project uses (see README).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Short grass (or fern) on dirt, grass or farmland. */
public class TallGrassBlock extends VegetationBlock {
    public TallGrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
