package dev.garnorio.vaw.world

import dev.garnorio.vaw.data.CropEntry

import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.Property
import net.minecraft.world.level.storage.loot.LootParams
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets
import net.minecraft.world.level.storage.loot.parameters.LootContextParams

/** Picks a plant by rolling its entry's loot table. */
object Picking {
    /**
     * Rolls the entry's pick table, then resets the plant and plays the pick sound. Null when the
     * entry has no table, its id does not parse, or it rolls nothing.
     */
    fun pick(
        level: ServerLevel,
        pos: BlockPos,
        picker: Entity,
        crop: CropEntry,
    ): List<ItemStack>? {
        // A missing or unparseable table id returns null before the world is read.
        val tableId = Identifier.tryParse(crop.pickLootTable ?: return null) ?: return null
        val state = level.getBlockState(pos)
        // Block entity and picker are optional parameters, so a plain block or any entity can roll
        // the table.
        val loot =
            LootParams
                .Builder(level)
                .withParameter(LootContextParams.BLOCK_STATE, state)
                .withOptionalParameter(LootContextParams.BLOCK_ENTITY, level.getBlockEntity(pos))
                .withOptionalParameter(LootContextParams.INTERACTING_ENTITY, picker)
                .create(LootContextParamSets.BLOCK_INTERACT)
        val drops =
            level.server
                .reloadableRegistries()
                .getLootTable(ResourceKey.create(Registries.LOOT_TABLE, tableId))
                .getRandomItems(loot)
        // An empty roll leaves the plant unchanged and silent, and yields null rather than an
        // empty list.
        if (drops.isEmpty()) return null
        // The reset starts from the state read before the roll.
        resetPlant(level, pos, state, crop)
        // An unparseable or unregistered sound id skips only the sound; the drops are still
        // returned. Pitch ranges from 0.8 to 1.2.
        crop.pickSound
            ?.let(Identifier::tryParse)
            ?.let { BuiltInRegistries.SOUND_EVENT.getValue(it) }
            ?.let { level.playSound(null, pos, it, SoundSource.BLOCKS, 1.0f, 0.8f + level.random.nextFloat() * 0.4f) }
        return drops
    }

    /**
     * Resets the plant per the entry's post-harvest property/value. Skipped cleanly if the block
     * lacks the property, the value isn't parseable, or the entry has no property or value.
     */
    private fun resetPlant(
        level: ServerLevel,
        pos: BlockPos,
        state: BlockState,
        crop: CropEntry,
    ) {
        val property = crop.afterPickProperty ?: return
        val value = crop.afterPickValue ?: return
        // The property is looked up by name; a block without it keeps its state.
        val prop = state.block.stateDefinition.getProperty(property) ?: return
        // UPDATE_CLIENTS sends the change to clients without notifying neighbours.
        level.setBlock(pos, withValue(state, prop, value) ?: return, Block.UPDATE_CLIENTS)
    }

    /**
     * T ties the parsed value to the property's own type; a value not allowed for the property
     * parses to empty and gives null.
     */
    private fun <T : Comparable<T>> withValue(
        state: BlockState,
        property: Property<T>,
        value: String,
    ): BlockState? = property.getValue(value).map { state.setValue(property, it) }.orElse(null)
}
