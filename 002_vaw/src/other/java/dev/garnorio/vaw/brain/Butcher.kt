package dev.garnorio.vaw.brain

import dev.garnorio.vaw.advancement.VillageAdvancement
import dev.garnorio.vaw.advancement.VillageAdvancements
import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.data.Requirements
import dev.garnorio.vaw.logic.animal.PopulationLoop
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.world.AnimalMarks
import dev.garnorio.vaw.world.Butchery
import dev.garnorio.vaw.world.Census
import dev.garnorio.vaw.world.Furnaces
import dev.garnorio.vaw.world.Herds
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.StationArea
import dev.garnorio.vaw.world.Transport
import dev.garnorio.vaw.world.matches

import java.util.HashMap
import java.util.UUID

import kotlin.math.sqrt

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.Container
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.PathfinderMob
import net.minecraft.world.entity.animal.Animal
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.crafting.RecipeType
import net.minecraft.world.phys.Vec3

/**
 * Tends the herds near the butcher's smoker: breeds them, culls the surplus
 * at the smoker, and smokes the meat.
 *
 * Breeding is tried before culling for each species.
 */
object Butcher : Job {

    private val TOOL: ItemRef = Requirements.CULLING_TOOL

    /** Herd state per villager, per species. */
    private val herds = HashMap<UUID, MutableMap<String, Herd>>()
    private val arrivals = HashMap<UUID, Pair<UUID, Long>>() // ANIMAL AND THE TICK IT FIRST STOOD AT THE SMOKER
    private const val CULL_REACH = 1.5 // BLOCKS
    private val probes = HashMap<UUID, Long>() // WHEN THE ANIMAL'S PATH WAS LAST PROBED
    private val closest = HashMap<UUID, Closest>() // CLOSEST THE ANIMAL HAS YET BEEN TO THE STATION

    /** A quarter of a block, so steps measure progress rather than jitter. */
    private const val CULL_PROGRESS = 0.25

    /**
     * Horizontal distance to the block centre; height is ignored.
     */
    private fun flatTo(station: BlockPos, animal: LivingEntity): Double {
        val dx = animal.x - (station.x + 0.5)
        val dz = animal.z - (station.z + 0.5)
        return sqrt(dx * dx + dz * dz)
    }

    /**
     * Three seconds without getting closer, near the smoker, counts as arrived.
     */
    private const val CULL_SETTLE_TICKS = 60L

    /** FROM THE SMOKER BLOCK CENTRE */
    private const val CULL_SETTLE_REACH = 2.5

    /** THREE SECONDS BETWEEN PATH PROBES */
    private const val CULL_PROBE_TICKS = 60L

    /**
     * One second between gate waits.
     */
    private const val STEP_TICKS = 20L

    private class Herd {
        var counted: Int? = null
        var culling = false
        var lastBred: Long? = null
    }

    private class Closest(val animal: UUID, val distance: Double, val since: Long)

    /** The eight squares around the smoker. */
    private fun squaresAround(station: BlockPos): List<BlockPos> =
        (-1..1).flatMap { dx -> (-1..1).map { dz -> station.offset(dx, 0, dz) } }
            .filter { it != station }

    /**
     * Needs a non-air block below and no collision at feet or head height.
     */
    private fun standable(level: ServerLevel, pos: BlockPos): Boolean =
        !level.getBlockState(pos.below()).isAir
            && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty
            && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty

    /**
     * The square an animal is struck on: a standable square nearest the
     * animal, other than the butcher's own square and the stand square.
     */
    private fun cullSquare(ctx: WorkContext, animal: LivingEntity, stand: BlockPos?): BlockPos? {
        // The butcher's current square is never chosen, so she is not struck at.
        val butcherAt = ctx.villager.blockPosition()
        return squaresAround(ctx.station).asSequence()
            .filterNot { it == butcherAt || it == stand }
            .filter { standable(ctx.level, it) }
            .minByOrNull { it.distToCenterSqr(animal.position()) }
    }

    /**
     * Where the butcher waits beside the smoker: the standable square nearest
     * the butcher, other than the animal's own.
     */
    private fun standSquare(ctx: WorkContext, animal: LivingEntity): BlockPos? {
        // A CARRIED ANIMAL TAKES NO SQUARE.
        val animalAt = if (Transport.carried(animal)) null else animal.blockPosition()
        // When the animal is carried, no square is excluded for it.
        return squaresAround(ctx.station).asSequence()
            .filterNot { it == animalAt || !standable(ctx.level, it) }
            .minByOrNull { it.distToCenterSqr(ctx.villager.position()) }
    }

    /**
     * Within cull reach of the smoker's centre.
     */
    private fun atSmoker(station: BlockPos, animal: LivingEntity): Boolean {
        val dx = animal.x - (station.x + 0.5)
        val dz = animal.z - (station.z + 0.5)
        // Squared distances: 1.5 blocks is 2.25. Height is ignored.
        return dx * dx + dz * dz <= 1.5 * 1.5
    }

    /**
     * Clears every villager's state at once.
     */
    fun clear() { herds.clear(); arrivals.clear(); probes.clear(); closest.clear() }

    /** Drops the villager's state and releases every animal it leads. */
    fun forget(level: ServerLevel, villager: Villager) {
        herds.remove(villager.uuid)
        arrivals.remove(villager.uuid)
        probes.remove(villager.uuid)
        closest.remove(villager.uuid)
        AnimalMarks.forget(villager.uuid)
        Transport.releaseAll(level, villager)
    }

    /**
     * Herd state is created on first use per villager and species.
     */
    private fun herd(villager: Villager, species: String): Herd =
        herds.getOrPut(villager.uuid) { HashMap() }.getOrPut(species) { Herd() }

    /**
     * Smokable items are reserved only while the shelf holds fuel.
     */
    override fun reserves(ctx: WorkContext, stack: ItemStack): Boolean =
        Furnaces.cooks(ctx.level, stack, RecipeType.SMOKING) && hasFuel(ctx)

    override fun tools(): List<ItemRef> = listOf(TOOL)

    override fun endShift(ctx: WorkContext) {
        // Ends the shift by culling the held animal and every stray, so none is left led.
        Transport.held(ctx.level, ctx.villager)?.let { cull(ctx, it) }
        Transport.strays(ctx.level, ctx.villager).forEach { cull(ctx, it) }
    }

    override fun decide(ctx: WorkContext): Task? {
        takeTool(ctx)?.let { return it }
        cook(ctx)?.let { return it }
        // Leading, breeding and culling need a free slot for drops; tool and smoker work come
        // first.
        if (!WorkService.hasFreeSlot(ctx.villager)) return null
        // BRING A HELD ANIMAL IN BEFORE TAKING ANOTHER.
        Transport.held(ctx.level, ctx.villager)?.let { return bringIn(ctx, it) }
        // An adopted stray is marked for cull and led in like a fresh one.
        Transport.strays(ctx.level, ctx.villager).firstOrNull()?.let {
            if (Transport.adopt(ctx.villager, it, ctx.now)) {
                AnimalMarks.markForCull(it, ctx.villager)
                return bringIn(ctx, it)
            }
        }
        // BUTCHER STATIONS WITHIN TWICE THIS STATION'S AREA.
        val stations = Stations.butcherStations(
            ctx.level, ctx.station, StationArea.of(ctx.level, ctx.station, Profession.BUTCHER) * 2, ctx.now,
        )
        // ORDERED BY SPECIES, SO THE CHOICE IS THE SAME EVERY DECISION.
        Herds.heldBy(ctx.level, ctx.station, ctx.now, stations).sorted().forEach { species ->
            work(ctx, species)?.let { return it }
        }
        return null
    }

    private fun work(ctx: WorkContext, species: String): Task? {
        val census = Herds.census(ctx.level, ctx.station, Profession.BUTCHER, species, ctx.now, ctx.villager.uuid)
        val state = herd(ctx.villager, species)
        val floor = CoreConfig.get(CoreConfig.PER_SPECIES_FLOOR)

        breed(ctx, census, state)?.let { return it }

        // The episode is judged from the previous count before that count is overwritten, so this
        // order matters. When breeding returns a walk, neither is updated on that decision.
        state.culling = PopulationLoop.cullingEpisode(state.counted, census.counted, floor, state.culling)
        state.counted = census.counted

        return if (PopulationLoop.shouldCull(state.culling, census.cullable.size, floor, hasTool(ctx))) {
            cull(ctx, census)
        } else {
            null
        }
    }

    private fun breed(ctx: WorkContext, census: Census, state: Herd): Task? {
        val feed = Herds.feedFor(census.species) ?: return null
        val shelf = ShelfAccess.snapshot(ctx.level, ctx.shelf)
        val stored = shelf?.takeable(feed, true) ?: 0
        val hasFeed = stored > 0
        // A herd that has never bred is off cooldown.
        val offCooldown = state.lastBred?.let { ctx.now - it >= breedInterval(census.species) } ?: true

        if (!PopulationLoop.shouldBreed(
                census.breedable.size, hasFeed, offCooldown, ctx.worker.storageBlocked,
                hasTool(ctx), CoreConfig.get(CoreConfig.BREED_ONLY_BUTCHERS),
            )
        ) {
            return null
        }

        // A PAIR ALREADY IN LOVE IS ENOUGH.
        if (census.inLove >= 2) return null
        // Animals marked for cull are not fed, so feed is not spent on an animal about to die.
        val animal = census.breedable.firstOrNull { !it.isInLove && !AnimalMarks.markedForCull(it) }
            ?: return null
        if (!Butchery.canReach(ctx.level, ctx.villager, animal)) return goTo(ctx, animal, breeding = true)
        // Feed is spent only once the animal is in reach; with none taken, nothing happens.
        if (!spendFeed(ctx, feed)) return null
        feedOne(ctx, animal)
        return null
    }

    /** Puts the animal in love; the caller has already spent the feed. */
    private fun feedOne(ctx: WorkContext, animal: Animal) {
        animal.setInLove(null)
        ctx.villager.playWorkSound()
        val species = Herds.speciesOf(animal)
        // A PAIR IN LOVE STARTS THE HERD'S COOLDOWN.
        if (Herds.census(ctx.level, ctx.station, Profession.BUTCHER, species, ctx.now, ctx.villager.uuid).inLove >= 2) {
            herd(ctx.villager, species).lastBred = ctx.now
            VillageAdvancements.award(ctx.level, VillageAdvancement.HERD_INSTINCT, ctx.villager)
        }
    }

    /**
     * Breeding cooldown for a species: its configured override, or the
     * configured default.
     */
    private fun breedInterval(species: String): Long =
        CoreConfig.get(CoreConfig.BREED_INTERVAL_OVERRIDES)[species]?.toLong()
            ?: CoreConfig.get(CoreConfig.BREED_INTERVAL_TICKS).toLong()

    /**
     * Marks the first cullable animal, then walks to it, leads it in, or
     * kills it on the spot.
     */
    private fun cull(ctx: WorkContext, census: Census): Task? {
        val animal = census.cullable.firstOrNull() ?: return null
        // MARKED *BEFORE* THE WALK.
        AnimalMarks.markForCull(animal, ctx.villager)
        if (!Butchery.canReach(ctx.level, ctx.villager, animal)) return goTo(ctx, animal, breeding = false)
        // When leading cannot start, the animal is killed where it stands.
        if (Transport.begin(ctx.villager, animal, ctx.now)) return bringIn(ctx, animal)
        slaughter(ctx, animal)
        return null
    }

    private fun bringIn(ctx: WorkContext, animal: LivingEntity): Task? {
        // A slipped or failing lead is given up before any wait at a gate.
        if (Transport.slipped(ctx.villager, animal)) return giveUp(ctx, animal)
        if (Transport.failing(ctx.level, ctx.villager, animal, ctx.now)) return giveUp(ctx, animal)
        Transport.gateOf(ctx.villager)?.let { return WorkService.waitAt(ctx, it, ctx.now + STEP_TICKS) }
        if (!ctx.atStation) {
            // Leaving the station resets the arrival and progress records, so the pause and the
            // settle timer start again on return.
            arrivals.remove(ctx.villager.uuid); closest.remove(ctx.villager.uuid)
            return WorkService.walk(ctx, ctx.station, AtSmokerWithAnimal)
        }
        return arriveWithAnimal(ctx, animal)
    }

    /**
     * Lets go of an animal that will not come: kills it if it is in reach,
     * otherwise walks after it.
     */
    private fun giveUp(ctx: WorkContext, animal: LivingEntity): Task? {
        arrivals.remove(ctx.villager.uuid)
        probes.remove(ctx.villager.uuid)
        closest.remove(ctx.villager.uuid)
        Transport.release(animal)
        if (Butchery.canReach(ctx.level, ctx.villager, animal)) {
            slaughter(ctx, animal)
            return null
        }
        // Follows with leading off, so on arrival the animal is killed, not led again. A
        // non-Animal gets no task.
        return (animal as? Animal)?.let { WorkService.follow(ctx, it, AtAnimal(it.uuid, false, false)) }
    }

    /**
     * At the smoker with a led animal: brings it up beside the smoker, waits
     * out the pause, then culls it.
     */
    private fun arriveWithAnimal(ctx: WorkContext, animal: LivingEntity): Task? {
        if (!Butchery.canReach(ctx.level, ctx.villager, animal)) return null
        val stand = standSquare(ctx, animal)
        val square = cullSquare(ctx, animal, stand) ?: ctx.station // NO FREE SQUARE: AIM AT THE STATION.
        // Aims at the floor centre of the chosen cull square, not at the animal.
        val ourShot = Vec3(square.x + 0.5, square.y.toDouble(), square.z + 0.5)
        // A mark left by another animal is ignored, so each animal starts its own progress record.
        val mark = closest[ctx.villager.uuid]?.takeIf { it.animal == animal.uuid }
        val here = flatTo(ctx.station, animal)
        // The mark only moves when the animal gets at least a quarter block nearer, so `since` is
        // the tick of the last real progress. Example: marked at 3.0 blocks, then 2.8 keeps the
        // old mark; 2.7 replaces it.
        if (mark == null || here < mark.distance - CULL_PROGRESS) {
            closest[ctx.villager.uuid] = Closest(animal.uuid, here, ctx.now)
        }
        // CLOSE ENOUGH, AND NO NEARER FOR A WHILE, COUNTS AS ARRIVED.
        val settled = here <= CULL_SETTLE_REACH && ctx.now - (closest[ctx.villager.uuid]?.since ?: ctx.now) >= CULL_SETTLE_TICKS
        if (!atSmoker(ctx.station, animal) && !settled) {
            arrivals.remove(ctx.villager.uuid)
            // A carried animal, or one that cannot path, is not driven; the butcher just waits a
            // second.
            if (Transport.carried(animal)) return standAt(ctx, stand, ctx.now + 20)
            val mob = animal as? PathfinderMob ?: return standAt(ctx, stand, ctx.now + 20)
            val probed = probes[ctx.villager.uuid]
            // The path probe runs at most once every 60 ticks; the first visit probes at once.
            if (probed == null || ctx.now - probed >= CULL_PROBE_TICKS) {
                probes[ctx.villager.uuid] = ctx.now
                // AN ANIMAL THAT CAN REACH NO SQUARE AROUND THE SMOKER IS
                // CULLED WHERE IT IS.
                if (!Transport.canWalkToAny(mob, squaresAround(ctx.station))) return cull(ctx, animal)
            }
            Transport.aimAt(ctx.villager, ourShot)
            Transport.driveAfter(mob, ctx.villager)
            return standAt(ctx, stand, ctx.now + 20)
        }
        Transport.aimAtHolder(ctx.villager)
        probes.remove(ctx.villager.uuid)
        // The arrival tick is kept per villager and restarts when a different animal arrives.
        // Example: arrived at tick 500 with a pause of 40, it waits until 540 and culls from 540
        // on.
        val standing = arrivals[ctx.villager.uuid]?.takeIf { it.first == animal.uuid }?.second
            ?: ctx.now.also { arrivals[ctx.villager.uuid] = animal.uuid to it }
        return if (ctx.now < standing + CoreConfig.get(CoreConfig.CULL_PAUSE_TICKS)) {
            // HOLD STILL FOR THE PAUSE BEFORE THE CULL.
            standAt(ctx, stand, standing + CoreConfig.get(CoreConfig.CULL_PAUSE_TICKS))
        } else {
            cull(ctx, animal)
        }
    }

    /** The butcher's ground while an animal waits beside her. */
    private fun standAt(ctx: WorkContext, stand: BlockPos?, until: Long): Task? =
        if (stand != null) WorkService.waitAt(ctx, stand, until, true)
        else WorkService.waitAt(ctx, ctx.station, until)

    /**
     * Kills the animal where it stands, wherever the butcher stands.
     */
    private fun cull(ctx: WorkContext, animal: LivingEntity): Task? {
        arrivals.remove(ctx.villager.uuid)
        probes.remove(ctx.villager.uuid)
        closest.remove(ctx.villager.uuid)
        Transport.release(animal)
        animal.deltaMovement = Vec3.ZERO
        (animal as? Mob)?.navigation?.stop()
        slaughter(ctx, animal)
        return null
    }

    /** Empties and loads the smoker when there is something to do there. */
    private fun cook(ctx: WorkContext): Task? {
        val furnace = Furnaces.at(ctx.level, ctx.station) ?: return null
        val raw = ctx.villager.inventory.items.firstOrNull {
            Furnaces.cooks(ctx.level, it, RecipeType.SMOKING) && Furnaces.roomForInput(furnace, it)
        }
        val loadable = raw != null && (!Furnaces.needsFuel(furnace) || hasFuel(ctx))
        // Walks to the smoker only when there is output to take or raw food it can load.
        if (!Furnaces.finished(furnace) && !loadable) return null
        if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, AtSmoker)
        useSmoker(ctx, furnace)
        return null
    }

    private fun useSmoker(ctx: WorkContext, furnace: Container) {
        // Output is taken first; it can overflow to the ground if the inventory is full.
        Furnaces.takeResult(furnace).let { if (!it.isEmpty) { give(ctx, it); ctx.villager.playWorkSound() } }
        if (!WorkService.hasFreeSlot(ctx.villager)) return
        val raw = ctx.villager.inventory.items.firstOrNull {
            Furnaces.cooks(ctx.level, it, RecipeType.SMOKING) && Furnaces.roomForInput(furnace, it)
        }
        if (raw == null) return
        if (Furnaces.needsFuel(furnace)) {
            val fuel = ShelfAccess.take(ctx.level, ctx.shelf, 1, false, Furnaces::fuel).firstOrNull() ?: return
            // Fuel the smoker refuses goes back to the shelf, so none is lost.
            if (!Furnaces.putFuel(furnace, fuel)) { ShelfAccess.insert(ctx.level, ctx.shelf, fuel); return }
        }
        if (Furnaces.putInput(furnace, raw)) {
            ctx.villager.inventory.setChanged()
            ctx.villager.playWorkSound()
        }
    }

    private fun hasFuel(ctx: WorkContext): Boolean =
        ShelfAccess.at(ctx.level, ctx.shelf)?.items?.any(Furnaces::fuel) == true

    private fun slaughter(ctx: WorkContext, target: LivingEntity) {
        val tool = Tools.working(ctx.villager)
        // Without a tool nothing is killed and no feed is spent.
        if (tool.isEmpty) return
        // Feed is spent before the kill, even if the kill drops nothing.
        spendFeedForCull(ctx, target)
        Tools.swing(ctx.villager)
        val drops = Butchery.kill(ctx.level, ctx.villager, target, tool)
        AnimalMarks.clearCullMark(target)
        if (drops.isEmpty()) return
        ctx.villager.playWorkSound()
        drops.forEach { give(ctx, it) }
    }

    /** Spends feed from the shelf for a culled animal, when the shelf can spare it. */
    private fun spendFeedForCull(ctx: WorkContext, target: LivingEntity) {
        val feed = Herds.feedFor(Herds.speciesOf(target)) ?: return
        val stored = ShelfAccess.snapshot(ctx.level, ctx.shelf)?.takeable(feed, keptLast()) ?: 0
        if (!PopulationLoop.spendsFeed(stored + 1)) return
        // Spends no more than is stored. Example: two per cull with one stored spends one.
        repeat(minOf(CoreConfig.get(CoreConfig.FEED_PER_CULL), stored)) { spendFeed(ctx, feed) }
    }

    private fun hasTool(ctx: WorkContext) = Tools.working(ctx.villager).matches(TOOL)

    private fun spendFeed(ctx: WorkContext, feed: ItemRef): Boolean {
        val kept = keptLast()
        return ShelfAccess.take(
            ctx.level,
            ctx.shelf,
            1,
            { stack -> kept.any { stack.matches(it) } },
            { it.matches(feed) },
        ).isNotEmpty()
    }

    /** Items the butcher's requirements keep until last. */
    private fun keptLast(): List<ItemRef> = Requirements.forProfession(Profession.BUTCHER)?.keptLast.orEmpty()

    private fun takeTool(ctx: WorkContext): Task? {
        if (hasTool(ctx)) return null
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
        if (!shelf.items.any { it.matches(TOOL) }) return null // NO TOOL ON THE SHELF
        if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, Arrival.Station)
        // When the take comes back empty, the tool slot is left as it is.
        ShelfAccess.take(ctx.level, ctx.shelf, 1, false) { it.matches(TOOL) }
            .firstOrNull()?.let { Tools.setWorking(ctx.villager, it) }
        return null
    }

    override fun arrive(ctx: WorkContext, arrival: Arrival) {
        when (arrival) {
            is AtSmokerWithAnimal -> Unit
            is AtSmoker -> Furnaces.at(ctx.level, ctx.station)?.let { useSmoker(ctx, it) }
            is AtAnimal -> {
                // A vanished or dead animal ends the arrival with nothing done.
                val animal = (ctx.level.getEntity(arrival.animal) as? Animal)?.takeIf { it.isAlive } ?: return
                if (!Butchery.canReach(ctx.level, ctx.villager, animal)) {
                    // BREEDING NEVER MARKED THE ANIMAL, SO IT CLEARS NO MARK.
                    if (!arrival.breeding) AnimalMarks.clearCullMark(animal)
                    return
                }
                if (arrival.breeding) {
                    val feed = Herds.feedFor(Herds.speciesOf(animal)) ?: return
                    if (spendFeed(ctx, feed)) feedOne(ctx, animal)
                    return
                }
                // Killed in place unless the arrival asked to lead and leading starts.
                if (!arrival.lead || !Transport.begin(ctx.villager, animal, ctx.now)) slaughter(ctx, animal)
            }
            else -> Unit
        }
    }

    private fun goTo(ctx: WorkContext, animal: Animal, breeding: Boolean): Task? =
        WorkService.follow(ctx, animal, AtAnimal(animal.uuid, breeding))

    private fun give(ctx: WorkContext, stack: ItemStack) {
        val left = ctx.villager.inventory.addItem(stack)
        // Whatever does not fit is dropped at the villager.
        if (!left.isEmpty) ctx.villager.spawnAtLocation(ctx.level, left)
    }
}
