package dev.garnorio.vaw.more.lumberjack

import net.minecraft.network.chat.Component
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Block

/** Named after the log it is made of, when it carries one. */
class ChoppingBlockItem(block: Block, properties: Item.Properties) : BlockItem(block, properties) {

    /**
     * Without a LOG component the plain block name is used. With one, the log's name is the
     * translation argument.
     */
    override fun getName(stack: ItemStack): Component {
        val log = stack.get(ChoppingBlock.LOG) ?: return super.getName(stack)
        return Component.translatable("block.vaw_more.chopping_block.of", log.name)
    }
}
