package dev.garnorio.vaw.example

import net.minecraft.core.BlockPos
import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.world.entity.ai.village.poi.PoiTypes
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.BaseEntityBlock
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.ChestBlock
import net.minecraft.world.level.block.ComposterBlock
import net.minecraft.world.level.block.CropBlock
import net.minecraft.world.level.block.FarmlandBlock
import net.minecraft.world.level.block.HorizontalDirectionalBlock
import net.minecraft.world.level.block.entity.ShelfBlockEntity
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.StateDefinition

/**
 * The game's bootstrap, for what the stand-ins leave out: the vanilla blocks, items and job sites
 * the example worlds and the mods' data name. Each is registered unless a stand-in already is.
 */
object Vanilla {
    private val BLOCKS: Map<String, (BlockBehaviour.Properties) -> Block> = mapOf(
        "dirt" to ::Block, "farmland" to ::FarmlandBlock, "wheat" to ::CropBlock,
        "composter" to ::ComposterBlock, "chest" to ::ChestBlock, "oak_shelf" to ::Shelf,
    )

    /** Registers them; blocks come before the stand-in's items, so the items of these blocks are block items. */
    fun bootstrap() {
        Blocks.AIR
        for ((path, make) in BLOCKS) register(BuiltInRegistries.BLOCK, path) { make(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, it))) }
        Items.AIR
        register(BuiltInRegistries.ITEM, "wheat_seeds") { BlockItem(BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("wheat")), props(it)) }
        register(BuiltInRegistries.ITEM, "iron_hoe") { Item(props(it).stacksTo(1)) }
        if (!BuiltInRegistries.POINT_OF_INTEREST_TYPE.containsKey(PoiTypes.FARMER.identifier())) {
            val composter = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("composter"))
            PoiTypes.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, PoiTypes.FARMER, composter.stateDefinition.possibleStates.toSet(), 1, 1)
        }
    }

    private fun props(id: Identifier) = Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))

    private fun <T> register(registry: Registry<T>, path: String, make: (Identifier) -> T) {
        val id = Identifier.withDefaultNamespace(path)
        if (!registry.containsKey(id)) Registry.register(registry, id, make(id))
    }

    /** A shelf facing one way; its three items are kept by its block entity. */
    private class Shelf(properties: BlockBehaviour.Properties) : BaseEntityBlock(properties) {
        override fun createBlockStateDefinition(builder: StateDefinition.Builder<Block, BlockState>) {
            builder.add(HorizontalDirectionalBlock.FACING)
        }

        override fun newBlockEntity(pos: BlockPos, state: BlockState) = ShelfBlockEntity(pos, state)
    }
}
