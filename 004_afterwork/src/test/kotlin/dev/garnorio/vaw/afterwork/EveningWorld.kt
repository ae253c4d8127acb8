package dev.garnorio.vaw.afterwork

import dev.garnorio.vaw.afterwork.config.AfterWorkConfig
import dev.garnorio.vaw.afterwork.evening.Evening
import dev.garnorio.vaw.afterwork.mixin.VillagerFoodAccessor
import java.nio.file.Files
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.GlobalPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.Bootstrap
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.AgeableMob
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.behavior.SleepInBed
import net.minecraft.world.entity.ai.behavior.TradeWithVillager
import net.minecraft.world.entity.ai.behavior.VillagerMakeLove
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.village.poi.PoiTypes
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.schedule.Activity
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.BedBlock
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.CampfireBlock
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.BedPart

/** A villager as the after-work mixins make it: the food accessor, and the hooks they inject. */
class MixedVillager(level: Level) : Villager(EntityType.VILLAGER, level), VillagerFoodAccessor {
    /** SleepInBedMixin: staysUp at the head of the start check, bedsideWaits at its return, onLieDown at the tail of start. */
    override fun sleepInBed() = object : SleepInBed() {
        override fun checkExtraStartConditions(level: ServerLevel, body: LivingEntity): Boolean =
            !AfterWorkHooks.staysUp(level, body) && super.checkExtraStartConditions(level, body) && !AfterWorkHooks.bedsideWaits(level, body)

        override fun start(level: ServerLevel, body: LivingEntity, now: Long) {
            super.start(level, body, now)
            AfterWorkHooks.onLieDown(body)
        }
    }

    /** VillagerMakeLoveMixin: at the head of the start check. */
    override fun villagerMakeLove() = object : VillagerMakeLove() {
        override fun checkExtraStartConditions(level: ServerLevel, villager: Villager): Boolean =
            !AfterWorkHooks.breedsOnlyAtBedtime() && super.checkExtraStartConditions(level, villager)
    }

    /** EveningTradeMixin: at the head of the start check. */
    override fun tradeWithVillager() = object : TradeWithVillager() {
        override fun checkExtraStartConditions(level: ServerLevel, villager: Villager): Boolean =
            !AfterWorkHooks.keepsFromTrade(villager) && super.checkExtraStartConditions(level, villager)
    }

    override fun vawGetFoodLevel(): Int = foodLevel
    override fun vawSetFoodLevel(level: Int) { foodLevel = level }

    /** VillagerEveningMixin: at the tail of the server AI step. */
    override fun customServerAiStep(level: ServerLevel) {
        super.customServerAiStep(level)
        AfterWorkHooks.onServerAiStep(this, level)
    }

    /** VillagerEveningMixin: at the tail of the tick. */
    override fun tick() {
        super.tick()
        AfterWorkHooks.afterTick(this)
    }

    override fun getBreedOffspring(level: ServerLevel, partner: AgeableMob): Villager = MixedVillager(level)
}

/** The game started, then the after-work mod as the loader starts it. */
private object Started {
    init {
        Bootstrap.bootStrap()
        FabricLoader.getInstance().setConfigDir(Files.createTempDirectory("vaw-after-work"))
        VillagersAfterWork.onInitialize()
    }

    fun start() = Unit
}

/**
 * A small overworld after work: a grass floor around the origin at y 63, villagers standing at
 * y 64, the game's data read (its campfires bake potatoes), and a server that ticks it. [close] stops the server.
 */
class EveningWorld : AutoCloseable {
    val server = MinecraftServer()
    val level = ServerLevel(server)

    init {
        Started.start()
        // The data reload: the game's and the mods' tags and recipes (the campfire bakes potatoes), and the mod's listeners.
        server.reloadResources()
        // Leisure rolls count through the choices instead of drawing, so a run does not hang on luck.
        Evening.evenDiceForTesting = true
        for (x in -12..12) for (z in -12..12) level.setBlockAndUpdate(BlockPos(x, 63, z), Blocks.GRASS_BLOCK.defaultBlockState())
        level.dayTime = 10_000
    }

    fun villager(x: Int, z: Int, food: Int = 12, activity: Activity = Activity.MEET): MixedVillager =
        MixedVillager(level).also {
            it.setPos(x + 0.5, 64.0, z + 0.5)
            it.vawSetFoodLevel(food)
            it.brain.setActiveActivity(activity)
            level.addFreshEntity(it)
        }

    fun set(pos: BlockPos, state: BlockState) = level.setBlockAndUpdate(pos, state)

    /** A lit dinner campfire, with a seat at its north side. */
    fun campfire(pos: BlockPos): BlockPos {
        set(pos, Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true)
            .setValue(CampfireBlock.WATERLOGGED, false).setValue(CampfireBlock.FACING, Direction.NORTH))
        set(pos.relative(Direction.NORTH, 2), Blocks.OAK_STAIRS.defaultBlockState())
        return pos
    }

    /** A bed whose head is at [head], the foot to the south, and a roof over it. */
    fun bed(head: BlockPos): BlockPos {
        set(head, Blocks.WHITE_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH).setValue(BedBlock.PART, BedPart.HEAD))
        set(head.south(), Blocks.WHITE_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH).setValue(BedBlock.PART, BedPart.FOOT))
        set(head.above(3), Blocks.GRASS_BLOCK.defaultBlockState())
        set(head.south().above(3), Blocks.GRASS_BLOCK.defaultBlockState())
        level.poiManager.add(head, BuiltInRegistries.POINT_OF_INTEREST_TYPE.getOrThrow(PoiTypes.HOME))
        return head
    }

    /** The bed is the villager's home: it holds the bed's ticket and remembers it. */
    fun home(villager: Villager, bed: BlockPos) {
        level.poiManager.take({ true }, { _, at -> at == bed }, bed, 0)
        villager.brain.setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), bed))
    }

    fun run(ticks: Int) = repeat(ticks) { server.tickServer() }

    /** Runs until [done] holds, at most [ticks] ticks; whether it came to hold. */
    fun runUntil(ticks: Int, done: () -> Boolean): Boolean {
        repeat(ticks) { if (done()) return true; server.tickServer() }
        return done()
    }

    /** The server stops, and the config is read afresh. */
    override fun close() {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server)
        AfterWorkConfig.load(FabricLoader.getInstance().configDir)
    }
}
