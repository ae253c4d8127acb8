/*
 * Abstract entity block base that stores a function producing a SimpleEntityBlock from block
 * properties.
 */
package dev.garnorio.vaw.more.world

import net.minecraft.world.level.block.BaseEntityBlock
import net.minecraft.world.level.block.state.BlockBehaviour

abstract class SimpleEntityBlock(
    properties: BlockBehaviour.Properties, private val make: (BlockBehaviour.Properties) -> SimpleEntityBlock
) : BaseEntityBlock(properties)
