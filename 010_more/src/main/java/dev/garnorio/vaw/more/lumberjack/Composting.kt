package dev.garnorio.vaw.more.lumberjack

import dev.garnorio.vaw.brain.Arrival
import dev.garnorio.vaw.brain.Task
import dev.garnorio.vaw.brain.WorkContext
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.logic.crop.BoneMeal
import dev.garnorio.vaw.world.Farming
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.Holder
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.ItemTags
import net.minecraft.world.entity.ai.village.poi.PoiType
import net.minecraft.world.entity.ai.village.poi.PoiTypes
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.ComposterBlock
import net.minecraft.world.level.block.LevelEvent
import net.minecraft.world.level.block.state.BlockState

/**
 * Turns a lumberjack's spare saplings into bone meal at a composter beside the station,
 * and spends that bone meal on the grove's saplings or keeps it.
 */
object Composting {
    /** Ticks between off-shift visits to the bin. */
    private const val OFF_SHIFT_PACE = 2L

    /** The first composter directly next to [station], if any. */
    fun composter(
        level: ServerLevel,
        station: BlockPos,
    ): BlockPos? = Direction.entries.map(station::relative).firstOrNull { Farming.isComposter(level.getBlockState(it)) }

    /** True when the farmer POI at [pos] has a [ChoppingBlock] directly next to it. */
    fun reserved(
        level: ServerLevel,
        type: Holder<PoiType>,
        pos: BlockPos,
    ): Boolean = type.`is`(PoiTypes.FARMER) && Direction.entries.any { level.getBlockState(pos.relative(it)).`is`(ChoppingBlock.BLOCK) }

    /** Saplings are kept without limit while the station has a composter next to it. */
    fun keeps(
        ctx: WorkContext,
        item: Item,
    ): Int = if (ItemStack(item).`is`(ItemTags.SAPLINGS) && composter(ctx.level, ctx.station) != null) Int.MAX_VALUE else 0

    /**
     * Collects a ready bin or feeds it one spare sapling, walking to the station first.
     * A bin that is still turning is left alone.
     */
    fun decide(ctx: WorkContext): Task? {
        val pos = composter(ctx.level, ctx.station) ?: return null
        val state = ctx.level.getBlockState(pos)
        val ready = Farming.composterReady(state)
        // A surplus is looked for only when the bin can take an item; a ready or turning bin
        // leaves this null.
        val surplus = if (!ready && !Farming.composterTurning(state)) surplus(ctx) else null

        if (!ready && surplus == null) return null

        // The villager walks first, and the bin is handled on a later call once it is at the
        // station.
        if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, Arrival.Station)

        // Null is returned even after acting, so the next call starts over from the bin's new
        // state.
        if (ready) collect(ctx, pos) else surplus?.let { compost(ctx, pos, it) }

        return null
    }

    /**
     * Tends the bin off shift: a turning bin is waited out at the station, otherwise the
     * bin is collected or fed and the villager waits briefly before the next round.
     */
    fun offShift(ctx: WorkContext): Task? {
        val pos = composter(ctx.level, ctx.station) ?: return null
        val state = ctx.level.getBlockState(pos)
        val ready = Farming.composterReady(state)

        // Off shift, a turning bin is only waited out when there is a spare sapling to feed it
        // afterwards.
        if (!ready && surplus(ctx) == null) return null

        // Waits 20 ticks at the station before checking the bin again.
        if (!ready && Farming.composterTurning(state)) return WorkService.waitAt(ctx, ctx.station, ctx.now + 20L)

        if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, Arrival.Station)

        if (ready) collect(ctx, pos) else surplus(ctx)?.let { compost(ctx, pos, it) }

        // After acting, the short OFF_SHIFT_PACE wait spaces out rounds so only one item is
        // handled per round.
        return WorkService.waitAt(ctx, ctx.station, ctx.now + OFF_SHIFT_PACE)
    }

// ---------------------------------------------------------------- in
    /** The first sapling type the villager holds more of than [Planting.keeps] wants kept. */
    private fun surplus(ctx: WorkContext): Item? {
        val items = ctx.villager.inventory.items

        return items
            .filter { !it.isEmpty && it.`is`(ItemTags.SAPLINGS) }
            .map { it.item }
            .distinct()
            .firstOrNull { item ->
                val countItem = ctx.villager.inventory.countItem(item)
                // The count covers every slot, not just the stack found, so split stacks are
                // summed before comparing.
                countItem > Planting.keeps(ctx.level, ctx.station, ctx.villager, item)
            }
    }

    private fun compost(
        ctx: WorkContext,
        composter: BlockPos,
        sapling: Item,
    ) {
        val inventory = ctx.villager.inventory
        val slot = (0 until inventory.containerSize).firstOrNull { inventory.getItem(it).`is`(sapling) }

        if (slot == null) return

        val state = ctx.level.getBlockState(composter)
        // Only a one-item copy is offered; the real stack is reduced below, after the bin accepts
        // it.
        val offered = inventory.getItem(slot).copyWithCount(1)
        val filled = ComposterBlock.insertItem(ctx.villager, state, ctx.level, offered, composter)

        // The bin refused the sapling, so it stays in the inventory.
        if (!offered.isEmpty) return

        // The event flag marks whether the bin's level rose.
        ctx.level.levelEvent(LevelEvent.COMPOSTER_FILL, composter, if (filled != state) 1 else 0)
        // A refused sapling returned early above, so a sapling is only removed once the bin has
        // taken it.
        inventory.removeItem(slot, 1)
        inventory.setChanged()
        ctx.villager.playWorkSound()
    }

// ---------------------------------------------------------------- out
    private fun collect(
        ctx: WorkContext,
        composter: BlockPos,
    ) {
        val boneMeal = Farming.takeBoneMeal(ctx.level, composter).takeIf { !it.isEmpty } ?: return
        val target = Farming.boneMealTarget(ctx.level, saplings(ctx))

        // The roll draws from the configured chance and the villager's random, and is only
        // honoured when a grove sapling exists.
        if (BoneMeal.useOnField(CoreConfig.get(CoreConfig.FIELD_USE_CHANCE).toDouble(), ctx.villager.random.nextDouble(), target != null) && target != null) {
            Farming.useBoneMeal(ctx.level, target, boneMeal)
            Grove.changed(ctx.station)
        }

        // Bone meal that was not spent on a sapling goes to the villager.
        boneMeal.takeIf { !it.isEmpty }?.let { give(ctx.level, ctx.villager, it) }
    }

    /** The first sapling in each grove column, searched four blocks up and down. */
    private fun saplings(ctx: WorkContext): List<BlockPos> =
        Planting
            .columns(ctx.station, Grove.area())
            .mapNotNull { column -> (-4..4).map(column::above).firstOrNull { Planting.isSapling(ctx.level.getBlockState(it)) } }

    private fun give(
        level: ServerLevel,
        villager: Villager,
        stack: ItemStack,
    ) {
        // Whatever does not fit is dropped at the villager, so no bone meal is lost.
        val left = villager.inventory.addItem(stack)

        if (!left.isEmpty) {
            villager.spawnAtLocation(level, left)
        }
    }
}
