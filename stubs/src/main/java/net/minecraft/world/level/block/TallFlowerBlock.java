// Stand-in for Minecraft's net.minecraft.world.level.block.TallFlowerBlock: only what this project uses (see README).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A flower two blocks tall. */
public class TallFlowerBlock extends DoublePlantBlock {
    public TallFlowerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
