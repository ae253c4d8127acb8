package dev.garnorio.vaw

import com.google.common.collect.ImmutableSet
import com.mojang.authlib.GameProfile
import dev.garnorio.vaw.addon.AddOns
import dev.garnorio.vaw.addon.PantryRule
import dev.garnorio.vaw.advancement.VillageAdvancements
import dev.garnorio.vaw.brain.FarmerHooks
import dev.garnorio.vaw.brain.Job
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.world.Butchery
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import java.util.UUID
import java.util.function.Predicate
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.minecraft.core.BlockPos
import net.minecraft.core.GlobalPos
import net.minecraft.core.Holder
import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.server.Bootstrap
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.Container
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.AgeableMob
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.ai.behavior.TradeWithVillager
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.village.poi.PoiType
import net.minecraft.world.entity.ai.village.poi.PoiTypes
import net.minecraft.world.entity.animal.Animal
import net.minecraft.world.entity.animal.allay.Allay
import net.minecraft.world.entity.animal.cow.Cow
import net.minecraft.world.entity.animal.sheep.Sheep
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.npc.villager.VillagerProfession
import net.minecraft.world.entity.schedule.Activity
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState

/**
 * A small world on the stand-ins, for tests: the core started as the loader starts it, its data
 * bound as a reload binds it, one server with one level and a single-player owner, and villagers
 * whose server AI step runs the core's hooks where its mixins inject them.
 *
 * Making a world stops the one made before it (SERVER_STOPPED), so no state crosses tests.
 */
class StandInWorld {
    val server = MinecraftServer()
    val level: ServerLevel = HookedLevel(server)
    /** The single-player owner, who receives the village advancements. */
    val owner: ServerPlayer

    init {
        boot
        current?.let { ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(it) }
        current = server
        CoreConfig.load(Started.configDir)
        val profile = GameProfile(UUID.randomUUID(), "owner")
        server.singleplayerProfile = profile
        owner = ServerPlayer(server, level, profile).also { server.playerList.addPlayer(it) }
        VillageAdvancements.loadForTesting = true
        server.reloadResources()
        level.dayTime = WORK_START
    }

    /** Puts [block] (or [state]) at [pos]; a workstation becomes a point of interest, as the game records it. */
    fun place(pos: BlockPos, block: Block, state: BlockState = block.defaultBlockState()): BlockState {
        level.setBlockAndUpdate(pos, state)
        PoiTypes.forState(state).ifPresent { level.poiManager.add(pos, it) }
        return state
    }

    fun place(pos: BlockPos, id: String): BlockState = place(pos, block(id))

    /** The container at [pos] (a shelf, barrel, furnace ...), filled with [items]. */
    fun fill(pos: BlockPos, vararg items: ItemStack): Container {
        val container = level.getBlockEntity(pos) as Container
        items.forEachIndexed { slot, stack -> container.setItem(slot, stack) }
        return container
    }

    /**
     * A grown villager at [pos] with [profession] (an id such as "farmer" or "ns:cook"); with a [site] it
     * has taken that job site's ticket and remembers it, as a villager that found its workstation.
     */
    fun villager(pos: BlockPos, profession: String = "none", site: BlockPos? = null): Villager {
        val villager = WorkingVillager(level)
        val job = BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(ResourceKey.create(Registries.VILLAGER_PROFESSION, Identifier.parse(profession)))
        villager.villagerData = villager.villagerData.withProfession(job)
        site?.let {
            level.poiManager.take({ true }, { _, at -> at == it }, it, 0)
            villager.brain.setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(level.dimension(), it))
        }
        return spawn(villager, pos)
    }

    fun allay(pos: BlockPos): Allay = spawn(HaulingAllay(level), pos)

    fun <T : Entity> spawn(entity: T, pos: BlockPos): T {
        entity.snapTo(pos.x + 0.5, pos.y.toDouble(), pos.z + 0.5)
        level.addFreshEntity(entity)
        return entity
    }

    /** Runs [ticks] server ticks: the clock advances and every entity takes its step. */
    fun tick(ticks: Int = 1) = repeat(ticks) { server.tickServer() }

    /** Whether the owner has [path] (e.g. "farming/field_hand") of the village advancements. */
    fun hasAdvancement(path: String): Boolean {
        val advancement = server.advancements.get(Identifier.fromNamespaceAndPath("vaw", path)) ?: return false
        return owner.advancements.getOrStartProgress(advancement).isDone
    }

    /** An adult animal of [species] ("cow" or "sheep") at [pos], with the butcher's harvest hooks. */
    fun animal(species: String, pos: BlockPos): Animal = spawn(LIVESTOCK.getValue(species)(level), pos)

    /**
     * A cow with the hooks HarvestLootMixin and HarvestDropMixin inject at the heads of
     * dropFromLootTable and spawnAtLocation; its calves are hooked too.
     */
    private class HookedCow(level: Level) : Cow(EntityType.COW, level) {
        override fun getBreedOffspring(level: ServerLevel, partner: AgeableMob) = HookedCow(level)

        override fun dropFromLootTable(level: ServerLevel, source: DamageSource, playerKilled: Boolean) {
            if (!Butchery.takeDropsDirectly(this, level, source, playerKilled)) super.dropFromLootTable(level, source, playerKilled)
        }

        override fun spawnAtLocation(level: ServerLevel, stack: ItemStack): ItemEntity? =
            if (Butchery.takeDropDirectly(this, stack)) null else super.spawnAtLocation(level, stack)
    }

    /** A sheep with the same hooks as [HookedCow]. */
    private class HookedSheep(level: Level) : Sheep(EntityType.SHEEP, level) {
        override fun getBreedOffspring(level: ServerLevel, partner: AgeableMob) = HookedSheep(level)

        override fun dropFromLootTable(level: ServerLevel, source: DamageSource, playerKilled: Boolean) {
            if (!Butchery.takeDropsDirectly(this, level, source, playerKilled)) super.dropFromLootTable(level, source, playerKilled)
        }

        override fun spawnAtLocation(level: ServerLevel, stack: ItemStack): ItemEntity? =
            if (Butchery.takeDropDirectly(this, stack)) null else super.spawnAtLocation(level, stack)
    }

    /** The level, with the hook ShearingSpawnMixin injects at the head of ServerLevel.addFreshEntity. */
    private class HookedLevel(server: MinecraftServer) : ServerLevel(server) {
        override fun addFreshEntity(entity: Entity): Boolean = !Butchery.takeShearingDrop(entity) && super.addFreshEntity(entity)
    }

    /**
     * A villager with the hooks of VillagerServerAiStepMixin (head and tail of customServerAiStep),
     * FarmerPickupMixin (head of wantsToPickUp), and ErrandTradeMixin and TradeWithVillagerMixin
     * (head of TradeWithVillager's start check). The stand-in brain keeps no schedule, so the step
     * sets the activity the vanilla villager schedule gives the time of day.
     */
    private class WorkingVillager(level: ServerLevel) : Villager(EntityType.VILLAGER, level) {
        override fun customServerAiStep(level: ServerLevel) {
            VillagerHooks.beforeServerAiStep(this, level)
            brain.setActiveActivity(scheduled(level.dayTime % DAY))
            super.customServerAiStep(level)
            VillagerHooks.onServerAiStep(this, level)
        }

        override fun wantsToPickUp(level: ServerLevel, stack: ItemStack): Boolean =
            !FarmerHooks.picksUpNothing(this) && super.wantsToPickUp(level, stack)

        override fun tradeWithVillager() = object : TradeWithVillager() {
            override fun checkExtraStartConditions(level: ServerLevel, villager: Villager): Boolean =
                !WorkService.keepsFromTrade(villager) && !FarmerHooks.sharesNoFood(villager) && super.checkExtraStartConditions(level, villager)
        }
    }

    /** An allay with the hook AllayServerAiStepMixin injects at the tail of customServerAiStep. */
    private class HaulingAllay(level: ServerLevel) : Allay(EntityType.ALLAY, level) {
        override fun customServerAiStep(level: ServerLevel) {
            super.customServerAiStep(level)
            AllayHooks.onServerAiStep(this, level)
        }
    }

    companion object {
        /** Day time at which a shift is under way. */
        const val WORK_START = 2000L
        const val DAY = 24000L

        private val LIVESTOCK = mapOf<String, (Level) -> Animal>("cow" to ::HookedCow, "sheep" to ::HookedSheep)

        private var current: MinecraftServer? = null

        private val addOns = HashMap<String, Block>()

        /**
         * The job site block of the add-on profession vaw_test:[path], registered once as an add-on
         * registers one: the game's block, job site and profession, then its [job] (and [pantry]) with the core.
         */
        fun addOn(path: String, job: Job, pantry: PantryRule? = null): Block = addOns.getOrPut(path) {
            val id = Identifier.fromNamespaceAndPath("vaw_test", path)
            val site = Registry.register(BuiltInRegistries.BLOCK, id, Block(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, id))))
            val poi = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, id)
            PoiTypes.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, poi, setOf(site.defaultBlockState()), 1, 1)
            val held = Predicate<Holder<PoiType>> { it.`is`(poi) }
            Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, id,
                VillagerProfession(Component.translatable(path), held, held, ImmutableSet.of(), ImmutableSet.of(), null, Int2ObjectOpenHashMap()))
            AddOns.register(id.toString(), job, pantry)
            site
        }

        fun block(id: String): Block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id))

        fun item(id: String): Item = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(id))

        fun stack(id: String, count: Int = 1) = ItemStack(item(id), count)

        /** The vanilla villager schedule: idle, work from 2000, meet from 9000, idle from 11000, rest from 12000. */
        fun scheduled(time: Long): Activity = when {
            time < 10 -> Activity.REST
            time < 2000 -> Activity.IDLE
            time < 9000 -> Activity.WORK
            time < 11000 -> Activity.MEET
            time < 12000 -> Activity.IDLE
            else -> Activity.REST
        }

        /** Once per JVM: the game started, then the core started as the loader would ([Started]). */
        private val boot: Unit by lazy {
            Bootstrap.bootStrap()
            Started.configDir
            Unit
        }
    }
}
