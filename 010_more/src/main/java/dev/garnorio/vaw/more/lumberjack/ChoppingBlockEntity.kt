/*
 * Holds the log a chopping block is made of and the axe it shows, saves both, and syncs them to
 * clients. The block's server ticker calls refresh. refresh looks for a villager within
 * KEEPER_RANGE whose job site memory is this block. It shows that villager's stowed axe while the
 * villager holds no working tool, and shows nothing otherwise. When no such villager exists, a
 * default iron axe is shown. The log arrives from the placed item's component and is written back
 * onto dropped items.
 */
package dev.garnorio.vaw.more.lumberjack

import dev.garnorio.vaw.attach.Tools

import net.minecraft.core.BlockPos
import net.minecraft.core.GlobalPos
import net.minecraft.core.HolderLookup
import net.minecraft.core.component.DataComponentGetter
import net.minecraft.core.component.DataComponentMap
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.game.ClientGamePacketListener
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.ItemTags
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.storage.ValueInput
import net.minecraft.world.level.storage.ValueOutput
import net.minecraft.world.phys.AABB

/** Holds the chopping block's log and the axe it shows, taken from the villager working here. */
@Suppress("UnstableApiUsage")
class ChoppingBlockEntity(pos: BlockPos, state: BlockState) :
    BlockEntity(ChoppingBlock.ENTITY, pos, state) {

    /**
     * The log is only set from saved data or from the placing item's component, and stays oak log
     * when neither gives one.
     */
    var log: Block = ChoppingBlock.DEFAULT_LOG
        private set

    /** The axe shown on the block. */
    var axe: ItemStack = ItemStack(ChoppingBlock.AXE)
        private set

    fun refresh(level: ServerLevel) {
        val shown = shownAxe(level)
        // ItemStack.matches compares item, count and components. Returning early here avoids
        // marking the block dirty and resending it on every refresh when nothing has changed.
        if (ItemStack.matches(shown, axe)) return
        axe = shown
        setChanged()
        // Sends the new axe to clients.
        level.sendBlockUpdated(blockPos, blockState, blockState, 2)
    }

    private fun shownAxe(level: ServerLevel): ItemStack {
        // GlobalPos includes the dimension, so a villager whose job site has the same coordinates
        // in another dimension does not count.
        val here = GlobalPos.of(level.dimension(), blockPos)
        // The box reaches 64 blocks past this block on every side. If several villagers claim this
        // job site, whichever the query lists first is used.
        val keeper = level
            .getEntitiesOfClass(Villager::class.java, AABB(blockPos).inflate(KEEPER_RANGE)) {
                it.brain.getMemory(MemoryModuleType.JOB_SITE).orElse(null) == here
            }
            .firstOrNull()
            ?: return ItemStack(ChoppingBlock.AXE)
        val tool = Tools.stowed(keeper)
        // The stowed axe is shown only while the keeper holds no working tool.
        return if (Tools.working(keeper).isEmpty && tool.`is`(ItemTags.AXES)) tool.copyWithCount(1)
        else ItemStack.EMPTY
    }

    override fun loadAdditional(input: ValueInput) {
        // Missing keys fall back to the same defaults a fresh entity starts with.
        log = input.read("log", BuiltInRegistries.BLOCK.byNameCodec()).orElse(ChoppingBlock.DEFAULT_LOG)
        axe = input.read("axe", ItemStack.OPTIONAL_CODEC).orElse(ItemStack(ChoppingBlock.AXE))
    }

    override fun saveAdditional(output: ValueOutput) {
        output.store("log", BuiltInRegistries.BLOCK.byNameCodec(), log)
        output.store("axe", ItemStack.OPTIONAL_CODEC, axe)
    }

    override fun applyImplicitComponents(components: DataComponentGetter) {
        // The log is changed only when the item carries the component. Otherwise it stays at its
        // default.
        components.get(ChoppingBlock.LOG)?.let { log = it }
    }

    override fun collectImplicitComponents(components: DataComponentMap.Builder) {
        components.set(ChoppingBlock.LOG, log)
    }

    override fun getUpdatePacket(): Packet<ClientGamePacketListener> =
        ClientboundBlockEntityDataPacket.create(this)

    /**
     * saveCustomOnly writes what saveAdditional writes, so clients receive both the log and the
     * axe.
     */
    override fun getUpdateTag(registries: HolderLookup.Provider): CompoundTag = saveCustomOnly(registries)

    private companion object {
        // Search radius for the villager whose job site this block is.
        const val KEEPER_RANGE = 64.0
    }
}
