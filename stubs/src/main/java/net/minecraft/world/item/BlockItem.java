// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: only what this project uses (see README).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** The item that stands for a block; making one records it as that block's item. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }
}
