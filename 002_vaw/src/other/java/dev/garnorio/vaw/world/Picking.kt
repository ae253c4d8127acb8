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
import net.minecraft.world.phys.Vec3

/**
 * Wild crop picking: roll the crop entry's loot table with the picker
 * interacting at the plant, and reset the plant to its after-pick state.
 * Never mutates loot tables — pick loot is data declared in our crop catalog entries.
 */
object Picking {

    /** Pick the plant at [pos]: drops to give, and the plant is reset. Null when nothing was picked. */
    fun pick(level: ServerLevel, pos: BlockPos, picker: Entity, crop: CropEntry): List<ItemStack>? {
        // A crop with no pick loot table, or an unparseable table id, picks nothing and leaves the
        // plant unchanged.
        val tableId = crop.pickLootTable ?: return null
        val table = Identifier.tryParse(tableId) ?: return null
        val state = level.getBlockState(pos)

        // The block entity is optional because most plants have none.
        val params = LootParams.Builder(level)
            .withParameter(LootContextParams.BLOCK_STATE, state)
            .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
            .withOptionalParameter(LootContextParams.BLOCK_ENTITY, level.getBlockEntity(pos))
            .withOptionalParameter(LootContextParams.INTERACTING_ENTITY, picker)
            .create(LootContextParamSets.BLOCK_INTERACT)
        val drops = level.server.reloadableRegistries()
            .getLootTable(ResourceKey.create(Registries.LOOT_TABLE, table))
            .getRandomItems(params)
        // An empty roll counts as no pick, so the plant is not reset and no sound plays.
        if (drops.isEmpty()) return null

        // Uses the state read before the roll. If the after-pick data is incomplete or invalid,
        // the drops are still returned and the plant is left as it was.
        resetPlant(level, pos, state, crop)
        // An unknown sound id is silently skipped. Pitch varies randomly between 0.8 and 1.2.
        crop.pickSound?.let { sound ->
            Identifier.tryParse(sound)?.let(BuiltInRegistries.SOUND_EVENT::getValue)
                ?.let { level.playSound(null, pos, it, SoundSource.BLOCKS, 1f, 0.8f + level.random.nextFloat() * 0.4f) }
        }
        return drops
    }

    /** Reset the plant to the after-pick state declared in the crop entry, if any. */
    private fun resetPlant(level: ServerLevel, pos: BlockPos, state: BlockState, crop: CropEntry) {
        val propName = crop.afterPickProperty ?: return
        val value = crop.afterPickValue ?: return
        val prop = state.block.stateDefinition.getProperty(propName) ?: return
        val reset = withValue(state, prop, value) ?: return
        // Only clients are notified; no neighbor update flag is passed.
        level.setBlock(pos, reset, Block.UPDATE_CLIENTS)
    }

    /**
     * The type parameter ties the parsed value to the property's own type so setValue type-checks.
     * An unparseable string yields null.
     */
    private fun <T : Comparable<T>> withValue(state: BlockState, property: Property<T>, raw: String): BlockState? =
        property.getValue(raw).map { state.setValue(property, it) }.orElse(null)
}
