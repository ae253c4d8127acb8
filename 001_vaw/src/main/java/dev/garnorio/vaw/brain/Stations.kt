package dev.garnorio.vaw.brain

import dev.garnorio.vaw.addon.Uniform
import dev.garnorio.vaw.binding.BindingService
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.data.Requirements
import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.animal.ClaimingStation
import dev.garnorio.vaw.logic.binding.Binding
import dev.garnorio.vaw.logic.book.BookCustomer
import dev.garnorio.vaw.logic.hauling.Hauling
import dev.garnorio.vaw.logic.item.ItemKind
import dev.garnorio.vaw.logic.item.matches
import dev.garnorio.vaw.logic.order.CustomerShelf
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.scan.ScanCache
import dev.garnorio.vaw.logic.tool.SpareTool
import dev.garnorio.vaw.logic.tool.ToolStation
import dev.garnorio.vaw.logic.world.BlockKind
import dev.garnorio.vaw.logic.world.Pos
import dev.garnorio.vaw.world.BrewingStands
import dev.garnorio.vaw.world.Containers
import dev.garnorio.vaw.world.Herds
import dev.garnorio.vaw.world.LevelWorldView
import dev.garnorio.vaw.world.McItemCatalog
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.id
import dev.garnorio.vaw.world.toBlockPos
import dev.garnorio.vaw.world.toPos

import java.util.function.Predicate

import net.minecraft.core.BlockPos
import net.minecraft.core.GlobalPos
import net.minecraft.core.Direction
import net.minecraft.core.Holder
import net.minecraft.core.SectionPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.FluidTags
import net.minecraft.tags.TagKey
import net.minecraft.world.entity.ai.village.poi.PoiManager
import net.minecraft.world.entity.ai.village.poi.PoiType

/**
 * The memo of the world around a station: the claimed job sites in range,
 * what they are bound to, and the storage chests in range. Each answer is
 * cached behind a [ScanCache]; fishing spots are found on demand.
 */
object Stations {
    /**
     * The station lists are cached, but bindings and shelves are not. Callers resolve those afresh
     * on every call.
     */
    private val customerStations = ScanCache<Pair<GlobalPos, ItemKind>, List<Pair<Profession, Pos>>>(100)
    private val storageChests = ScanCache<GlobalPos, List<BlockPos>>(100)
    private val boundStations = ScanCache<Pair<GlobalPos, Int>, List<Pair<Profession, Pos>>>(100)
    private val pantryStations = ScanCache<Pair<GlobalPos, Int>, List<Pantry>>(100)

    /** Drops every station memo. */
    fun clear() {
        customerStations.clear()
        storageChests.clear()
        boundStations.clear()
        pantryStations.clear()
    }

    /**
     * Claimed, bound workstations whose profession runs a pantry. The station
     * itself stands as the shelf when it is a container; otherwise its bound
     * shelf does.
     */
    fun pantries(level: ServerLevel, from: BlockPos, range: Int, now: Long): List<Pantry> =
        pantryStations.get(GlobalPos.of(level.dimension(), from) to range, now) {
            // This sits on top of the claimedStations memo, so a pantry list can be at most as
            // fresh as the station list it was built from.
            claimedStations(level, from, range, now).mapNotNull { (profession, station) ->
                val pantry = Jobs.pantryOf(profession) ?: return@mapNotNull null
                val binding =
                    BindingService.resolve(level, profession, station) as? Binding.Bound
                    ?: return@mapNotNull null
                val desk = station.toBlockPos()
                Pantry(
                    station = desk,
                    container = if (Containers.at(level, desk) != null) desk else binding.shelf.toBlockPos(),
                    rule = pantry,
                )
            }
        }

    /**
     * The containers a pantry at this station draws from: the station itself
     * first, then the chests its rule joins. Just the station when its job site
     * names no pantry profession.
     */
    fun pantryContainers(level: ServerLevel, station: BlockPos): List<BlockPos> {
        // Each step can come up empty: no POI at the spot, a type without a key, or a job site no
        // profession names. In every case the station stands alone.
        val profession = level.getPoiManager().getType(station).orElse(null)?.unwrapKey()?.orElse(null)
            ?.identifier()?.toString()
            ?.let(Profession::fromJobSite)
            ?: return listOf(station)
        val rule = Jobs.pantryOf(profession) ?: return listOf(station)
        // The station leads; the rule's own mention of it is dropped.
        return listOf(station) + rule.joined(level, station).filter { it != station }
    }

    /** Every claimed station whose profession wears a uniform, paired with that uniform. */
    fun uniformed(level: ServerLevel, from: BlockPos, range: Int, now: Long): List<Pair<BlockPos, Uniform>> =
        claimedStations(level, from, range, now).mapNotNull { (profession, station) ->
            val uniform = Jobs.uniformOf(profession) ?: return@mapNotNull null
            station.toBlockPos() to uniform
        }

    /**
     * Every claimed job site in range, paired with its profession: the occupied
     * POIs matching any profession's job site, plus the sites a profession holds
     * without a ticket (see [heldWithoutTickets]).
     */
    private fun claimedStations(level: ServerLevel, from: BlockPos, range: Int, now: Long): List<Pair<Profession, Pos>> =
        boundStations.get(GlobalPos.of(level.dimension(), from) to range, now) {
            // Identifier.parse throws on a malformed id, so every profession id must be a valid
            // identifier.
            val sites = Profession.entries.map {
                it to BuiltInRegistries.VILLAGER_PROFESSION.getValue(Identifier.parse(it.id)).heldJobSite()
            }
            // One POI query covers every profession, and only occupied sites count here. Free
            // sites come in only through heldWithoutTickets.
            val held = level.poiManager.getInRange(
                { type -> sites.any { (_, site) -> site.test(type) } }, from, range, PoiManager.Occupancy.IS_OCCUPIED,
            ).toList()
            // The same site can be listed more than once: once for each profession whose job site
            // matches it, and again from the ticketless sweep when it is also occupied and its
            // held-site rule accepts it.
            sites.flatMap { (profession, site) ->
                held.filter { site.test(it.poiType) }.map { profession to it.pos.toPos() }
            } + heldWithoutTickets(level, sites, from, range)
        }

    /** Job sites of any occupancy that a profession's held-site rule says it holds. */
    private fun heldWithoutTickets(
        level: ServerLevel,
        sites: List<Pair<Profession, Predicate<Holder<PoiType>>>>,
        from: BlockPos,
        range: Int,
    ): List<Pair<Profession, Pos>> {
        val ticketless = sites.mapNotNull { (profession, site) ->
            val rule = Jobs.heldSiteOf(profession) ?: return@mapNotNull null
            Triple(profession, site, rule)
        }
        // With no profession holding sites without tickets, the second POI query is skipped
        // entirely.
        if (ticketless.isEmpty()) return emptyList()
        // ANY occupancy brings in free and occupied sites alike. The profession's rule alone
        // decides which of them are held.
        val sweep = level.poiManager.getInRange(
            { type -> ticketless.any { (_, site, _) -> site.test(type) } },
            from,
            range,
            PoiManager.Occupancy.ANY,
        ).toList()
        return ticketless.flatMap { (profession, site, rule) ->
            sweep.filter { site.test(it.poiType) && rule.held(level, it.pos) }
                .map { profession to it.pos.toPos() }
        }
    }

    /** The claimed, bound stations whose block names a tool, with their shelf contents and spares. */
    fun toolStations(level: ServerLevel, from: BlockPos, range: Int, now: Long): List<ToolStation> =
        claimedStations(level, from, range, now).mapNotNull { (profession, station) ->
            val bound = BindingService.resolve(level, profession, station) as? Binding.Bound ?: return@mapNotNull null
            val block = level.getBlockState(station.toBlockPos())
            // Stations whose block maps to no tool are skipped before the shelf is read.
            val tool = Requirements.toolFor(block) ?: return@mapNotNull null
            val contents = ShelfAccess.snapshot(level, bound.shelf.toBlockPos()) ?: return@mapNotNull null
            val members = ItemRef(tool.toolTag, isTag = true)
            ToolStation(
                station = station,
                shelf = bound.shelf,
                profession = profession,
                contents = contents,
                toolTag = members,
                madeBy = tool.madeBy,
                spares = spares(profession, members),
                prefer = tool.prefer,
            )
        }

    /**
     * The profession's requirement groups that hold an item of the tool tag, or
     * the tool tag alone when none do, minus any group naming an item left to
     * the player.
     */
    private fun spares(profession: Profession, members: ItemRef): List<SpareTool> {
        // This is the fallback when the profession has no requirement set or no group holds an
        // item of the tag.
        val whole = listOf(SpareTool(listOf(members), mandatory = true))
        val set = Requirements.forProfession(profession) ?: return whole
        // members was built with isTag = true, so its id is read as an item tag id here.
        val tag = TagKey.create(Registries.ITEM, Identifier.parse(members.id))
        val names = BuiltInRegistries.ITEM
            .getTagOrEmpty(tag)
            .map { it.value().id }
        val nets = Requirements.leftToPlayer(profession)
        // The filterNot runs after ifEmpty, so the fallback whole-tag group is dropped too when it
        // names an item left to the player. The result can therefore be empty.
        return set.groups
            .filter { group -> group.allMembers.any { member -> names.any { name -> matches(McItemCatalog, name, member) } } }
            .map { SpareTool(it.allMembers, it.mandatory) }
            .ifEmpty { whole }
            .filterNot { spare -> spare.members.any(nets::contains) }
    }

    /** Every claimed, bound butcher station, paired with the species its shelf's items make eligible. */
    fun butcherStations(level: ServerLevel, from: BlockPos, range: Int, now: Long): List<ClaimingStation> =
        claimedStations(level, from, range, now)
            .filter { (profession, _) -> profession == Profession.BUTCHER }
            .mapNotNull { (_, station) ->
                val bound = BindingService.resolve(level, Profession.BUTCHER, station) as? Binding.Bound ?: return@mapNotNull null
                val contents = ShelfAccess.at(level, bound.shelf.toBlockPos()) ?: return@mapNotNull null
                ClaimingStation(station, Herds.eligibleSpecies(contents.items.toList()))
            }

    /**
     * Every armory place of the bound stations whose profession is among
     * [makers]. May repeat a place when several stations share one.
     */
    internal fun armories(level: ServerLevel, from: BlockPos, range: Int, now: Long, makers: Set<Profession>): List<Armory> =
        claimedStations(level, from, range, now).flatMap { (profession, station) ->
            if (profession !in makers) return@flatMap emptyList()
            val bound = BindingService.resolve(level, profession, station) as? Binding.Bound
                ?: return@flatMap emptyList()
            // Places are not deduplicated; stations sharing an armory repeat its places.
            Armories.of(bound)?.places ?: emptyList()
        }

    /**
     * Every armory of the bound stations whose profession is among [makers],
     * paired with that profession.
     */
    internal fun armoriesByMaker(level: ServerLevel, from: BlockPos, range: Int, now: Long, makers: Set<Profession>): List<Pair<Profession, MakerArmory>> =
        claimedStations(level, from, range, now).mapNotNull { (profession, station) ->
            if (profession !in makers) return@mapNotNull null
            val bound = BindingService.resolve(level, profession, station) as? Binding.Bound
                ?: return@mapNotNull null
            Armories.of(bound)?.let { profession to it }
        }

    /** The professions with a claimed, bound station in range. */
    fun boundProfessions(level: ServerLevel, from: BlockPos, range: Int, now: Long): Set<Profession> =
        claimedStations(level, from, range, now)
            .filter { (profession, station) -> BindingService.resolve(level, profession, station) is Binding.Bound }
            .mapTo(hashSetOf()) { (profession, _) -> profession }

    /**
     * Where a haul can come from: every chest bound to a claimed station in
     * range, plus the station itself when it is a container. [only] limits the
     * stations considered; all of them otherwise. Duplicates collapse to one.
     */
    fun haulSources(level: ServerLevel, from: BlockPos, range: Int, now: Long, only: Set<BlockPos>? = null): List<BlockPos> =
        claimedStations(level, from, range, now)
            .filter { (_, station) -> only == null || station.toBlockPos() in only }
            .flatMap { (profession, station) ->
                val bound = BindingService.resolve(level, profession, station) as? Binding.Bound
                    ?: return@flatMap emptyList()
                val site = station.toBlockPos()
                // A station block that is itself a container is a source too.
                val own = if (level.getBlockState(site).`is`(VawTags.WORKSTATION_CONTAINERS)) station else null
                // Two stations bound to the same chest would list it twice; the distinct below
                // collapses those.
                Hauling.sources(own, bound.chests).map { it.toBlockPos() }
            }
            .distinct()

    /** The claimed, bound shepherd stations. */
    fun shepherdStations(level: ServerLevel, from: BlockPos, range: Int, now: Long): List<Pos> =
        claimedStations(level, from, range, now)
            .filter { (profession, station) ->
                profession == Profession.SHEPHERD && BindingService.resolve(level, profession, station) is Binding.Bound
            }
            .map { it.second }

    /**
     * Every claimed, bound station whose profession has enchantable items, with
     * its shelf contents, requirements and the ids of the armory candidates for
     * those items.
     */
    fun bookCustomers(level: ServerLevel, from: BlockPos, range: Int, now: Long): List<BookCustomer> =
        claimedStations(level, from, range, now).mapNotNull { (profession, station) ->
            if (Requirements.enchantableFor(profession).isEmpty()) return@mapNotNull null
            val bound = BindingService.resolve(level, profession, station) as? Binding.Bound ?: return@mapNotNull null
            val requirements = Requirements.forProfession(profession) ?: return@mapNotNull null
            val contents = ShelfAccess.snapshot(level, bound.shelf.toBlockPos()) ?: return@mapNotNull null
            BookCustomer(
                station = station,
                shelf = bound.shelf,
                profession = profession,
                contents = contents,
                requirements = requirements,
                outputs = Requirements.enchantableFor(profession).flatMap { Armories.candidates(it) }.map { it.id }.distinct(),
            )
        }

    /**
     * Every claimed, bound station of a profession that takes [item], other than
     * [from] itself, with its shelf contents, requirements and brewing intake.
     */
    fun customers(level: ServerLevel, from: BlockPos, item: ItemKind, range: Int, now: Long): List<CustomerShelf> {
        // Only the station list is cached, keyed by the asking station and the item. The asking
        // station is filtered out so a station is never its own customer.
        val stations = customerStations.get(GlobalPos.of(level.dimension(), from) to item, now) {
            Requirements.customersOf(item, McItemCatalog).flatMap { profession ->
                val site = BuiltInRegistries.VILLAGER_PROFESSION.getValue(Identifier.parse(profession.id)).heldJobSite()
                val held = level.poiManager.getInRange(site, from, range, PoiManager.Occupancy.IS_OCCUPIED)
                    .map { profession to it.pos.toPos() }.toList()
                held + heldWithoutTickets(level, listOf(profession to site), from, range)
            }.filter { (_, pos) -> pos != from.toPos() }
        }
        // Binding, requirements and shelf contents are read on every call, so a shelf that has
        // since become unreadable drops the customer here.
        return stations.mapNotNull { (profession, station) ->
            val shelf = BindingService.resolve(level, profession, station) as? Binding.Bound ?: return@mapNotNull null
            val requirements = Requirements.forProfession(profession) ?: return@mapNotNull null
            val contents = ShelfAccess.snapshot(level, shelf.shelf.toBlockPos()) ?: return@mapNotNull null
            CustomerShelf(
                station, shelf.shelf, profession, contents, requirements,
                BrewingStands.intake(level, station.toBlockPos(), requirements, contents),
                CoreConfig.restockLimits(),
            )
        }
    }

    /** Every bound cleric's station that actually has a brewing stand. */
    fun infirmaries(level: ServerLevel, from: BlockPos, range: Int, now: Long): List<BlockPos> =
        claimedStations(level, from, range, now).mapNotNull { (profession, station) ->
            if (profession != Profession.CLERIC) return@mapNotNull null
            val infirmary = station.toBlockPos()
            // Clerics without a brewing stand are dropped before their binding is resolved.
            BrewingStands.at(level, infirmary) ?: return@mapNotNull null
            if (BindingService.resolve(level, profession, station) is Binding.Bound) infirmary else null
        }

    /**
     * A customer with its shelf re-read and its brewing intake recomputed, or
     * null if the shelf can no longer be read.
     */
    fun refreshed(level: ServerLevel, customer: CustomerShelf): CustomerShelf? {
        val contents = ShelfAccess.snapshot(level, customer.shelf.toBlockPos()) ?: return null
        return customer.copy(
            contents = contents,
            intake = BrewingStands.intake(level, customer.station.toBlockPos(), customer.requirements, contents),
        )
    }

    /** Storage containers within [range] of [from] that stand next to no workstation. */
    fun storage(level: ServerLevel, from: BlockPos, range: Int, now: Long): List<BlockPos> =
        storageChests.get(GlobalPos.of(level.dimension(), from), now) {
            val world = LevelWorldView(level)
            // Walks the block entities of loaded chunks only; each block entity's
            // own state answers the storage test.
            val chests = ArrayList<BlockPos>()
            // Widened to Double before squaring. For example, range 16 gives 256.0, compared
            // against the squared block distance.
            val rangeSqr = range.toDouble() * range
            // The square of chunks covering the range. With from.x = 5 and range 20, blocks
            // -15..25 fall in chunk columns -1..1.
            val minCx = SectionPos.blockToSectionCoord(from.x - range)
            val maxCx = SectionPos.blockToSectionCoord(from.x + range)
            val minCz = SectionPos.blockToSectionCoord(from.z - range)
            val maxCz = SectionPos.blockToSectionCoord(from.z + range)
            for (cx in minCx..maxCx) for (cz in minCz..maxCz) {
                // getChunkNow returns null for an unloaded chunk instead of loading it, so
                // unloaded chests are simply absent.
                val chunk = level.chunkSource.getChunkNow(cx, cz) ?: continue
                for ((pos, be) in chunk.blockEntities) {
                    if (!be.blockState.`is`(VawTags.STORAGE_TARGETS) || pos.distSqr(from) > rangeSqr) continue
                    // Containers beside a workstation belong to it and are not storage.
                    if (pos.toPos().neighbours().any { world.kind(it) is BlockKind.Workstation }) continue
                    // The list outlives this walk in the cache, so an immutable copy is stored.
                    chests.add(pos.immutable())
                }
            }
            chests
        }

    /**
     * The spot nearest [station] where one can stand beside still water with
     * open air above it, paired with that water block; null if there is none.
     */
    fun fishingSpot(level: ServerLevel, station: BlockPos, range: Int): FishingSpot? {
        var best: FishingSpot? = null
        var bestDistance = Double.MAX_VALUE
        // The box reaches range horizontally, 3 blocks down and 2 up. With range 8 that is 17 × 17
        // × 6 = 1734 positions. betweenClosed reuses one mutable position, which is why the water
        // block is copied below.
        for (pos in BlockPos.betweenClosed(station.offset(-range, -3, -range), station.offset(range, 2, range))) {
            // Skipping unloaded positions keeps the search from loading chunks.
            if (!level.isLoaded(pos)) continue
            val fluid = level.getFluidState(pos)
            // Source water with air directly above it.
            if (!fluid.`is`(FluidTags.WATER) || !fluid.isSource || !level.getBlockState(pos.above()).isAir) continue
            val water = pos.immutable()
            for (direction in Direction.Plane.HORIZONTAL) {
                val bank = water.relative(direction)
                // Stand one block above the bank or level with it.
                for (stand in listOf(bank.above(), bank)) {
                    val distance = stand.distSqr(station)
                    // The distance test comes first so standable is only checked for spots that
                    // would improve on the best.
                    if (distance >= bestDistance || !standable(level, stand)) continue
                    best = FishingSpot(stand, water)
                    bestDistance = distance
                }
            }
        }
        return best
    }

    /** Somewhere one could stand: sturdy ground, two blocks of dry room. */
    private fun standable(level: ServerLevel, pos: BlockPos): Boolean {
        val ground = pos.below()
        // Feet and head need no collision shape, and the feet must also be out of fluid. The block
        // below must have a sturdy top face.
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty
            && level.getFluidState(pos).isEmpty
            && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty
            && level.getBlockState(ground).isFaceSturdy(level, ground, Direction.UP)
    }
}
