package dev.garnorio.vaw.world

import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.data.VariantAccessor
import dev.garnorio.vaw.data.VawData
import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.animal.AnimalFacts
import dev.garnorio.vaw.logic.animal.ClaimingStation
import dev.garnorio.vaw.logic.animal.SpeciesCandidate
import dev.garnorio.vaw.logic.animal.SpeciesClaims
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.scan.ScanCache
import dev.garnorio.vaw.logic.world.Pos
import net.minecraft.core.BlockPos
import net.minecraft.core.GlobalPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.level.ServerLevel
import net.minecraft.util.ProblemReporter
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.Leashable
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Shearable
import net.minecraft.world.entity.TamableAnimal
import net.minecraft.world.entity.animal.Animal
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.storage.TagValueOutput
import net.minecraft.world.phys.AABB
import java.util.UUID
import kotlin.math.min

/**
 * The herding side of the world: scans the animals around stations, splits species among competing stations,
 * and turns each animal into plain facts for the eligibility rules.
 */
object Herds {

    /** Species near each butcher station, mapped to squared distance to the nearest animal. */
    private val speciesNearby = ScanCache<GlobalPos, Map<String, Long>>(0L)

    /** Shearable species near each shepherd station, mapped to squared distance to the nearest animal. */
    private val shearableNearby = ScanCache<GlobalPos, Map<String, Long>>(0L)

    /** Claimed species for one exact (station, candidate-species) set. Recomputed only when either changes. */
    private val claims = HashMap<ClaimKey, Map<String, Pos>>()

    /** Parallel claims for shearing, kept independent from butcher claims. */
    private val shearingClaims = HashMap<ClaimKey, Map<String, Pos>>()

    private const val SHEEP = "minecraft:sheep"

    /** Slots whose contents mark an animal as equipped. */
    private val EQUIPMENT = listOf(EquipmentSlot.SADDLE, EquipmentSlot.BODY)

    /** Drop cached scans and claims. */
    fun clear() {
        speciesNearby.clear()
        shearableNearby.clear()
        claims.clear()
        shearingClaims.clear()
    }

    /** Shearable farm animals, or ones tagged as shearable overrides; sheep are excluded. */
    fun isShearableStock(animal: LivingEntity): Boolean =
        animal is Shearable && speciesOf(animal) != SHEEP &&
            (animal.type.isFarmAnimal() || BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(animal.type).`is`(VawTags.SHEARABLE_OVERRIDE))

    /** The shearable species this shepherd station holds among all competing shepherd [stations]. */
    fun shornBy(level: ServerLevel, station: BlockPos, now: Long, stations: List<Pos>): Set<String> {
        // Shepherd stations split claims in their own cache, so butcher claims never block
        // shearing.
        val all = claimed(shearingClaims, stations) { shepherd ->
            shearableNearby.get(GlobalPos.of(level.dimension(), shepherd.toBlockPos()), now, cadence()) {
                shearableWithin(level, shepherd.toBlockPos())
            }
        }
        return SpeciesClaims.heldBy(all, station.toPos())
    }

    /** Cache key: the sorted stations and, per station, the sorted species it sees. */
    private data class ClaimKey(val stations: List<Pos>, val species: List<List<String>>)

    private fun shearableWithin(level: ServerLevel, station: BlockPos): Map<String, Long> {
        val nearest = HashMap<String, Long>()
        val range = StationArea.of(level, station, Profession.SHEPHERD)
        for (animal in level.getEntitiesOfClass(Animal::class.java, box(station, range)) { it.isAlive && isShearableStock(it) }) {
            // Same nearest-distance rule as the butcher scan: merge keeps the smaller squared
            // distance.
            nearest.merge(speciesOf(animal), animal.blockPosition().distSqr(station).toLong(), ::min)
        }
        return nearest
    }

    /**
     * Splits the species seen by [stations] among them, cached per key. Stale entries sharing any station
     * with the new key are dropped before the new result is stored.
     */
    private fun claimed(
        cache: HashMap<ClaimKey, Map<String, Pos>>,
        stations: List<Pos>,
        nearby: (Pos) -> Map<String, Long>,
    ): Map<String, Pos> {
        // Duplicates removed and order fixed, so the same stations listed in any order build the
        // same key.
        val ordered = stations.distinct().sorted()
        val ranges = ordered.map(nearby)
        // The key holds only which species each station sees, not the distances, so animals moving
        // closer or farther reuse the earlier split until a species appears or vanishes.
        val key = ClaimKey(ordered, ranges.map { it.keys.sorted() })
        cache[key]?.let { return it }

        val candidates = HashMap<String, MutableList<SpeciesCandidate>>()
        for ((i, station) in ordered.withIndex()) {
            for ((species, distance) in ranges[i]) {
                candidates.getOrPut(species) { ArrayList() }.add(SpeciesCandidate(station, distance))
            }
        }
        // Each species goes to competing stations by distance, capped per station by the
        // configured species limit.
        val derived = SpeciesClaims.assign(candidates, CoreConfig.get(CoreConfig.SPECIES_PER_ANIMAL_WORKER))
        // Drop every cached result that shares a station with the new key, so each station appears
        // in at most one entry and the cache cannot grow as station sets or sightings change.
        cache.keys.removeAll { old -> old.stations.any { it in ordered } }
        cache[key] = derived
        return derived
    }

    /** Every shearable animal of a species near the station, nearest first. */
    fun shearable(level: ServerLevel, station: BlockPos, species: String): List<Animal> {
        val box = box(station, StationArea.of(level, station, Profession.SHEPHERD))
        return level.getEntitiesOfClass(Animal::class.java, box) {
            // Dying animals are left out here but still count in the claim scan, which checks only
            // isAlive.
            it.isAlive && !it.isDeadOrDying && speciesOf(it) == species && isShearableStock(it)
        }.sortedBy { it.blockPosition().distSqr(station) }
    }

    /** Rescan interval in ticks. */
    private fun cadence(): Long = CoreConfig.get(CoreConfig.CENSUS_RESCAN_SECONDS).toLong() * 20

    /** The species this butcher station holds among all competing [stations], limited to what each may take. */
    fun heldBy(level: ServerLevel, station: BlockPos, now: Long, stations: List<ClaimingStation>): Set<String> {
        // A station listed twice keeps only its last eligible set.
        val eligible = stations.associate { it.station to it.eligible }
        val all = claimed(claims, eligible.keys.toList()) { butcher ->
            val range = StationArea.of(level, butcher.toBlockPos(), Profession.BUTCHER)
            // The cached scan keeps every species in range; the eligibility filter runs on each
            // call, so stations with different eligible sets can share one scan.
            speciesNearby.get(GlobalPos.of(level.dimension(), butcher.toBlockPos()), now, cadence()) {
                speciesWithin(level, butcher.toBlockPos(), range)
            }.filterKeys { it in eligible.getValue(butcher) }
        }
        return SpeciesClaims.heldBy(all, station.toPos())
    }

    /** Species of farm animals near the station, mapped to squared distance to the nearest. */
    private fun speciesWithin(level: ServerLevel, station: BlockPos, range: Int): Map<String, Long> {
        val nearest = HashMap<String, Long>()
        for (animal in level.getEntitiesOfClass(Animal::class.java, box(station, range)) { it.isAlive && it.type.isFarmAnimal() }) {
            val species = speciesOf(animal)
            val distance = animal.blockPosition().distSqr(station).toLong()
            // Long.MAX_VALUE makes the first animal of a species set its distance; later ones only
            // lower it.
            nearest[species] = min(nearest[species] ?: Long.MAX_VALUE, distance)
        }
        return nearest
    }

    /** Census one herd: every living farm animal of [species] within the profession's reach, nearest first. */
    fun census(
        level: ServerLevel,
        station: BlockPos,
        profession: Profession,
        species: String,
        now: Long,
        by: UUID? = null,
    ): Census {
        val range = StationArea.of(level, station, profession)
        val found = level.getEntitiesOfClass(Animal::class.java, box(station, range)) {
            it.isAlive && !it.isDeadOrDying && it.type.isFarmAnimal() && speciesOf(it) == species
        }
        // Animals with no readable variant are counted together under null; factsFor never treats
        // that group as alone.
        val variants = found.groupingBy { variantOf(level, it) }.eachCount()

        val members = found
            .sortedBy { it.blockPosition().distSqr(station) }
            .map { animal -> HerdMember(animal, factsFor(level, animal, variants, by)) }
        return Census(species, members)
    }

    /**
     * AABB(station) is the one-block cube, grown by range on every side: range 8 gives a 17-block
     * cube, so its corners reach farther than range.
     */
    private fun box(station: BlockPos, range: Int): AABB = AABB(station).inflate(range.toDouble())

    private fun EntityType<*>.isFarmAnimal(): Boolean =
        BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).`is`(VawTags.FARM_ANIMALS)

    /** Markers and variant counts combined into animal-free facts for the pure eligibility rules. */
    private fun factsFor(level: ServerLevel, animal: Animal, variants: Map<String?, Int>, by: UUID?): AnimalFacts {
        val variant = variantOf(level, animal)
        return AnimalFacts(
            named = animal.hasCustomName(),
            baby = animal.isBaby,
            leashedByAnother = (animal as? Leashable)?.isLeashed == true && !Transport.holds(animal),
            markedForCullByAnother = AnimalMarks.markedBy(animal)?.let { it != by } ?: false,
            tamed = (animal as? TamableAnimal)?.isTame ?: false,
            wearingEquipment = EQUIPMENT.any { !animal.getItemBySlot(it).isEmpty },
            shepherdClaimed = AnimalMarks.claimedByShepherd(animal),
            // An unreadable variant never counts as alone.
            lastOfVariant = variant != null && variants[variant] == 1,
        )
    }

    /**
     * The animal's variant as the string form of its saved variant tag, or null when its species has no
     * readable variant key or the tag is missing.
     */
    fun variantOf(level: ServerLevel, animal: LivingEntity): String? {
        val species = speciesOf(animal)
        // The last table entry for a species wins, so later entries override earlier ones.
        val key = VawData.VARIANT_KEYS.entries.values.lastOrNull { it.entity == species }
            ?: return null
        if (key.accessor == VariantAccessor.NONE) return null
        val output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess())
        // The variant is read from the entity's full saved data, so this runs a complete save for
        // each animal.
        animal.saveWithoutId(output)
        val saved = output.buildResult()
        // The string form of the tag is used only as an equality key between animals of one
        // census.
        return saved.get(key.nbt)?.toString()
    }

    /** Species whose breeding food is on the shelf; every breedable species when none matches. */
    fun eligibleSpecies(shelf: List<ItemStack>): Set<String> {
        val breeding = VawData.BREEDING.entries.values
        val byFeed = breeding.filter { entry -> shelf.any { it.matches(entry.food) } }.map { it.entity }.toSet()
        // With no shelf item matching any breeding food, every breedable species stays eligible
        // instead of none.
        return byFeed.ifEmpty { breeding.map { it.entity }.toSet() }
    }

    /** An animal's species identity as its full registry id, e.g. `minecraft:pig`. */
    fun speciesOf(animal: LivingEntity): String = BuiltInRegistries.ENTITY_TYPE.getKey(animal.type).toString()

    /** A species' breeding food from the data tables. */
    fun feedFor(species: String): ItemRef? =
        VawData.BREEDING.entries.values.lastOrNull { it.entity == species }?.food
}
