// Stand-in for Minecraft's net.minecraft.world.level.block.FlowerBlock: only what this project uses (see README).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A small flower on dirt, grass or farmland. */
public class FlowerBlock extends VegetationBlock {
    public FlowerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
