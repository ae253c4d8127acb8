/*
 * Registers the chopping block's log component, block, item, block entity type and recipe
 * serializer in the game's built-in registries, all under one identifier. Kotlin runs an object's
 * property initializers top to bottom, so BLOCK is registered before ITEM and ENTITY read it. The
 * LOG component records which log a chopping block is made of. of writes it onto a new stack, and
 * logOf reads it back with oak log as the fallback.
 */
package dev.garnorio.vaw.more.lumberjack

import dev.garnorio.vaw.more.world.EntityBlocks

import net.minecraft.core.Registry
import net.minecraft.core.component.DataComponentType
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.crafting.RecipeSerializer
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.SoundType
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument
import net.minecraft.world.level.material.MapColor

/** Registrations for the chopping block: block, item, block entity, log component and recipe serializer. */
object ChoppingBlock {

    /**
     * All five registrations share this identifier, which is fine because each registry keys its
     * own entries separately.
     */
    private val ID: Identifier = Identifier.fromNamespaceAndPath("vaw_more", "chopping_block")

    private val BLOCK_KEY: ResourceKey<Block> = ResourceKey.create(Registries.BLOCK, ID)

    private val ITEM_KEY: ResourceKey<Item> = ResourceKey.create(Registries.ITEM, ID)

    // The log a chopping block is made of, kept on the item and synced to clients.
    val LOG: DataComponentType<Block> = Registry.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE, ID,
        DataComponentType.builder<Block>()
            .persistent(BuiltInRegistries.BLOCK.byNameCodec())
            .networkSynchronized(ByteBufCodecs.registry(Registries.BLOCK))
            .build(),
    )

    /**
     * Keep this above ITEM and ENTITY. Both read BLOCK while the object initializes, and moving it
     * below them would hand them a value not yet set.
     */
    val BLOCK: Block = Registry.register(
        BuiltInRegistries.BLOCK,
        BLOCK_KEY,
        ChoppingBlockBlock(
            BlockBehaviour.Properties.of()
                .mapColor(MapColor.WOOD)
                .instrument(NoteBlockInstrument.BASS)
                .strength(2.0f)
                .sound(SoundType.WOOD)
                .ignitedByLava()
                .pushReaction(EntityBlocks.IMMOVABLE)
                .setId(BLOCK_KEY),
        ),
    )

    val ITEM: Item = Registry.register(
        BuiltInRegistries.ITEM,
        ITEM_KEY,
        ChoppingBlockItem(BLOCK, Item.Properties().setId(ITEM_KEY).useBlockDescriptionPrefix()),
    )

    val ENTITY: BlockEntityType<ChoppingBlockEntity> = Registry.register(
        BuiltInRegistries.BLOCK_ENTITY_TYPE,
        ID,
        EntityBlocks.type(BLOCK, ::ChoppingBlockEntity),
    )

    val RECIPE: RecipeSerializer<ChoppingBlockRecipe> = Registry.register(
        BuiltInRegistries.RECIPE_SERIALIZER,
        ID,
        ChoppingBlockRecipe.SERIALIZER,
    )

    /**
     * This is a getter rather than a stored value, so Blocks.OAK_LOG is read on each access
     * instead of being captured when the object initializes.
     */
    val DEFAULT_LOG: Block get() = Blocks.OAK_LOG

    val AXE: Item get() = Items.IRON_AXE

    /** A chopping block item made of [log]. */
    fun of(log: Block): ItemStack = ItemStack(ITEM).also { it.set(LOG, log) }

    /**
     * A stack without the component, such as a plain ItemStack(ITEM), reads as oak log.
     */
    fun logOf(stack: ItemStack): Block = stack.get(LOG) ?: DEFAULT_LOG
}
