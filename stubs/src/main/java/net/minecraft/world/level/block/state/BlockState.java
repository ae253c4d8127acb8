// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: only what this project uses (see README).
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** A block together with one value for each of its properties. Two states are equal when both match. */
public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }
}
