/*
 * Declares every core setting once as a ConfigKey with its file key, default, allowed range and
 * the description written beside it, and collects them in ALL. load hands the file path, HEADER
 * and ALL to ConfigFile and stores the result as the values snapshot, which get then reads from.
 * Until load runs, that snapshot is built from an empty map. Two keys migrate older ones through
 * replacing: serviceAreas rebuilds its map from old workstationRange and fishingRange numbers, and
 * cullingMode turns an old cullingTransport false into over_fence. setForTesting replaces the
 * snapshot with a copy in which one value is changed.
 */
package dev.garnorio.vaw.config

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import dev.garnorio.vaw.logic.profession.ServiceAreas
import java.nio.file.Path

/**
 * The core `vaw.json5` file: every key, with its default, its range and its description, is
 * declared once below, and [ALL] is the list the file is loaded and written from.
 */
object CoreConfig {

    /**
     * Resolved against the directory given to load, so the file always sits directly in that
     * directory under this name.
     */
    const val FILE_NAME: String = "vaw.json5"

    /**
     * trimMargin strips each line's leading whitespace up to and including the pipe; the first
     * line has no margin and is kept as it is.
     */
    private val HEADER = """Villagers at Work: core configuration.
            |JSON5-style: comments are allowed. Missing keys are restored with their defaults.
            |Every option is described at https://mod-docs.example/customization/configuration.html""".trimMargin()

    /**
     * An enum key, so the file holds a name string rather than a number; the default lets allays
     * haul.
     */
    val HAULING_MODE: ConfigKey<HaulingMode> = ConfigKey.enum(
        key = "haulingMode",
        default = HaulingMode.ALLAYS,
        comment = """Who carries output from workstation containers to village storage.
            |Allays haul only if nobody has given them an item; any allay you give an item to stays vanilla.
            |Off leaves every allay entirely vanilla.""".trimMargin(),
    )

    /**
     * Bounded to 8..128 blocks, with 48 as the default.
     */
    val DEPOSIT_RANGE: ConfigKey<Int> = ConfigKey.int(
        key = "depositRange", default = 48, range = 8..128,
        comment = """How far, in blocks, a villager walks to reach village storage.
            |Guards an invariant: vanilla pathfinding fails silently on long routes. Do not raise it without measuring.""".trimMargin(),
    )

    /**
     * How far, in blocks, a villager works around its workstation, by workstation block id.
     *
     * This reads the two keys it replaces as its own default: `workstationRange` sets the smoker
     * and the loom, `fishingRange` the barrel, so a `vaw.json5` with `"workstationRange": 16` in it
     * still reaches every smoker and every loom at 16.
     */
    val SERVICE_AREAS = ConfigKey.intMap(
        key = "serviceAreas",
        default = ServiceAreas.DEFAULTS,
        range = ServiceAreas.RANGE,
        comment = """How far, in blocks, a villager works around its workstation, by workstation block id.
            |The composter is the farmer's field, a square this far out each way: 4 is a 9x9.
            |The smoker and the loom are where the butcher and the shepherd look for animals, and the barrel
            |is where the fisherman looks for water. A block left out keeps its default, and a modded
            |workstation takes its profession's vanilla one. Every other profession works at its station.
            |Larger areas cost more to scan, the farmer's most of all. Replaces workstationRange and fishingRange.""".trimMargin(),
    ).replacing(listOf("workstationRange", "fishingRange")) { old ->
        val animals = old.serviceAreaNumber("workstationRange", 4..64)
        // The two old keys have different ranges: workstationRange is accepted only in 4..64 and
        // fishingRange only in 2..16, so an old fishingRange of 20 is dropped here and the barrel
        // keeps its default.
        val fishing = old.serviceAreaNumber("fishingRange", 2..16)
        // When neither old key yields a usable number, the lambda returns null instead of an
        // object, so nothing migrated is offered in place of the default.
        if (animals == null && fishing == null) {
            null
        } else {
            // The migrated object lists every block in ServiceAreas.DEFAULTS, not just the three
            // that moved. For example, an old file with workstationRange 16 and no fishingRange
            // gives smoker 16, loom 16, and the barrel and every other block their defaults.
            JsonObject().also { migrated ->
                for ((block, area) in ServiceAreas.DEFAULTS) {
                    // The trailing elvis covers two cases: blocks the old keys never applied to,
                    // and a smoker, loom or barrel whose old key was missing or out of range. Both
                    // fall back to the default area.
                    migrated.addProperty(
                        block,
                        when (block) {
                            "minecraft:smoker" -> animals
                            "minecraft:loom" -> animals
                            "minecraft:barrel" -> fishing
                            else -> null
                        } ?: area,
                    )
                }
            }
        }
    }

    /**
     * At least one species per butcher and at most 8, with 2 as the default.
     */
    val SPECIES_PER_ANIMAL_WORKER: ConfigKey<Int> = ConfigKey.int(
        key = "speciesPerAnimalWorker", default = 2, range = 1..8,
        comment = "How many species one butcher manages (see the wiki: Animals).",
    )

    /**
     * The range starts at 0, so the extinction case the description warns about can still be set.
     */
    val PER_SPECIES_FLOOR: ConfigKey<Int> = ConfigKey.int(
        key = "perSpeciesFloor", default = 4, range = 0..64,
        comment = """Culling never takes a species below this many adults.
            |Guards an invariant: 0 lets a butcher cull a species to extinction.""".trimMargin(),
    )

    /**
     * The range runs from 20 ticks, about one second at vanilla's 20 ticks per second, up to
     * 72,000 ticks.
     */
    val BREED_INTERVAL_TICKS: ConfigKey<Int> = ConfigKey.int(
        key = "breedIntervalTicks", default = 6_000, range = 20..72_000,
        comment = "Minimum ticks between breedings of the same species. The default is vanilla's own cooldown for a bred pair (5 minutes).",
    )

    /**
     * Unlike traderPrices and productivityOverrides, no range is passed for the map's values, and
     * the default is an empty map, so every species uses breedIntervalTicks.
     */
    val BREED_INTERVAL_OVERRIDES: ConfigKey<Map<String, Int>> = ConfigKey.intMap(
        key = "breedIntervalOverrides", default = emptyMap(),
        comment = "Per-species breed interval in ticks, by entity id, for example {\"minecraft:rabbit\": 3000}.",
    )

    /**
     * Setting 0 makes a breeding butcher spend no feed per cull; the upper bound is 16.
     */
    val FEED_PER_CULL: ConfigKey<Int> = ConfigKey.int(
        key = "feedPerCull", default = 1, range = 0..16,
        comment = "Feed items a breeding butcher spends on each cull.",
    )

    /**
     * Off by default, so a butcher normally needs a culling tool before it breeds at all.
     */
    val BREED_ONLY_BUTCHERS: ConfigKey<Boolean> = ConfigKey.bool(
        key = "breedOnlyButchers", default = false,
        comment = """Let a butcher with feed and no culling tool breed its animals and never cull them, for a
            |cramming farm. Off, a butcher needs an axe or a knife: without one it breeds nothing, shows the
            |tool it is missing, and the toolsmith makes it one.""".trimMargin(),
    )

    /**
     * The default of 40 ticks is two seconds at vanilla's tick rate, and 0 restores an immediate
     * kill.
     */
    val CULL_PAUSE_TICKS: ConfigKey<Int> = ConfigKey.int(
        key = "cullPauseTicks", default = 40, range = 0..200,
        comment = """How long, in ticks, a butcher stands at its smoker with the animal before killing it.
            |Without it the kill lands the moment the butcher is near enough, which reads as culling on the way past.
            |0 kills on arrival, as it used to.""".trimMargin(),
    )

    /**
     * Read as a probability from 0.0 to 1.0: the default 0.5 sends about half the collected bone
     * meal to the farmer's own crops.
     */
    val FIELD_USE_CHANCE: ConfigKey<Double> = ConfigKey.double(
        key = "fieldUseChance", default = 0.5, range = 0.0..1.0,
        comment = """Chance that each bone meal the farmer collects goes on its own crops rather than to storage.
            |Rolled independently every time, never alternated.""".trimMargin(),
    )

    /**
     * Like fieldUseChance, this is a probability between 0.0 and 1.0, and it is five times the
     * vanilla figure the description gives.
     */
    val FISHING_JUNK_CHANCE: ConfigKey<Double> = ConfigKey.double(
        key = "fishingJunkChance", default = 0.5, range = 0.0..1.0,
        comment = """Chance that a fisherman's catch is junk (string, sticks, leather, bones...) rather than fish.
            |Vanilla's is about 0.1, at which a fisherman cannot even replace its own rod. Villagers only:
            |a player's fishing is untouched. Treasure is never caught by a villager either way.""".trimMargin(),
    )

    /**
     * A list of block id strings that is empty by default, so by default no plant is excluded.
     */
    val DO_NOT_HARVEST: ConfigKey<List<String>> = ConfigKey.stringList(
        key = "doNotHarvest", default = emptyList(),
        comment = """Plants a farmer must leave alone, by block id, for example ["minecraft:sweet_berry_bush"].
            |A listed plant stops being a crop: it is never harvested and never sown, and because it is still
            |something standing on the ground it is never tilled under or replanted over either.""".trimMargin(),
    )

    /**
     * On by default; turning it off stops only new planting of these crops, not harvesting them.
     */
    val PLANT_PERENNIALS: ConfigKey<Boolean> = ConfigKey.bool(
        key = "plantPerennials", default = true,
        comment = """Let the farmer plant the crops it harvests without uprooting: sugar cane, bamboo and cactus,
            |sweet berry bushes, and Farmer's Delight rice beside rice already growing. Off, it still
            |harvests them but never plants a new one, so they stay where you put them.""".trimMargin(),
    )

    /**
     * Off by default, so cuttings go on dry ground first.
     */
    val PLANT_CUTTINGS_NEAR_WATER: ConfigKey<Boolean> = ConfigKey.bool(
        key = "plantCuttingsNearWater", default = false,
        comment = """Let the farmer plant cane, bamboo or cactus on ground within farmland's water range while dry
            |ground is still free. Water in a field is usually there to keep farmland moist, and a cutting
            |planted on its bank takes that plot for good, so by default the farmer keeps to dry ground.
            |A plant that only stands beside water, such as sugar cane, is unaffected either way.""".trimMargin(),
    )

    /**
     * On by default. Off leaves the player as the only source of a farmer's hoe.
     */
    val TOOLSMITH_MAKES_HOES: ConfigKey<Boolean> = ConfigKey.bool(
        key = "toolsmithMakesHoes", default = true,
        comment = """Let the toolsmith make a hoe for every farmer. The hoe is what grows a farmer's field: without
            |one it still harvests, replants and sows the farmland already there, but never tills new ground
            |or plants on open ground. Off, a farmer gets a hoe only from you, on its shelf, so you choose
            |which fields grow.""".trimMargin(),
    )

    /**
     * Measured in seconds, while bindingRescanTicks below is measured in ticks; the two units must
     * not be mixed when comparing them.
     */
    val CENSUS_RESCAN_SECONDS: ConfigKey<Int> = ConfigKey.int(
        key = "censusRescanSeconds", default = 5, range = 1..300,
        comment = "How often, in seconds, an animal worker recounts the animals it manages.",
    )

    /**
     * The lower bound of 5 ticks keeps a rescan from being set to run on every tick.
     */
    val BINDING_RESCAN_TICKS: ConfigKey<Int> = ConfigKey.int(
        key = "bindingRescanTicks", default = 20, range = 5..1_200,
        comment = """How often, in ticks, a villager re-checks the shelf and chests around its workstation.
            |Results are cached in between; scans never run every tick.""".trimMargin(),
    )

    /**
     * In seconds, from 1 to 60, with 4 as the default.
     */
    val SIGNAL_INTERVAL_SECONDS: ConfigKey<Int> = ConfigKey.int(
        key = "signalIntervalSeconds", default = 4, range = 1..60,
        comment = "How often, in seconds, a villager missing more than one mandatory item repeats its angry particles.",
    )

    /**
     * The range admits both ends: 1.0 disables breaks altogether and 0.0 stops new work, as the
     * description says.
     */
    val PRODUCTIVITY: ConfigKey<Double> = ConfigKey.double(
        key = "productivity", default = 0.7, range = 0.0..1.0,
        comment = """How hard a villager works: how likely it is to take on work it has just noticed, rather than
            |leaving it to pile up and coming back to it later.
            |1.0 is the old behaviour exactly — every task the moment it appears and no breaks, which reads as
            |a machine: it harvests a crop on the tick it ripens, empties its field, then stands still all day.
            |Guards an invariant: 0.0 means the villager never takes on new work at all, and stands at a fully
            |stocked station doing nothing.""".trimMargin(),
    )

    /**
     * Its values use the same 0.0..1.0 range as productivity, and the keys are profession ids.
     */
    val PRODUCTIVITY_OVERRIDES: ConfigKey<Map<String, Double>> = ConfigKey.doubleMap(
        key = "productivityOverrides", default = emptyMap(), range = 0.0..1.0,
        comment = "Productivity for one profession, by id, for example {\"minecraft:farmer\": 0.9}.",
    )

    /**
     * The default of 600 ticks is 30 seconds at vanilla's tick rate, and the maximum of 24,000 is
     * one full day.
     */
    val IDLE_TICKS: ConfigKey<Int> = ConfigKey.int(
        key = "idleTicks", default = 600, range = 0..24_000,
        comment = """How long, in ticks, a villager of productivity 0 leaves things alone: the wait after passing work
            |over, and the length of its break. Scaled by productivity, so at 1.0 it is never waited at all.""".trimMargin(),
    )

    /**
     * Between 1 and 256 tasks, with 12 as the default; the floor of one the description gives
     * means a break never comes before the first task.
     */
    val TASKS_BETWEEN_BREAKS: ConfigKey<Int> = ConfigKey.int(
        key = "tasksBetweenBreaks", default = 12, range = 1..256,
        comment = """How many tasks a villager at full productivity does before a break. Scaled down by productivity, to
            |a floor of one. At productivity 1.0 there is no break at all.""".trimMargin(),
    )

    /**
     * The range runs from 20 ticks to 1,200 ticks per batch.
     */
    val WORK_DURATION_TICKS: ConfigKey<Int> = ConfigKey.int(
        key = "workDurationTicks", default = 100, range = 20..1_200,
        comment = "How long, in ticks, a villager works to craft or exchange one batch.",
    )

    /**
     * The range is 0..64, and the default of 32 is four times the vanilla cost of 8 that the
     * description cites.
     */
    val WATER_AVOIDANCE: ConfigKey<Int> = ConfigKey.int(
        key = "waterAvoidance", default = 32, range = 0..64,
        comment = """How dearly a villager avoids water on its way to work, as a pathfinding cost per block of it.
            |Vanilla's own cost is 8, which a short cut across a pool easily beats, and this mod sends villagers
            |much further than vanilla does — past your fisherman's pond, all day. Raising it sends them round.
            |It is a cost and never a wall: storage across a stream is still reachable, just last. 8 is vanilla.""".trimMargin(),
    )

    /**
     * The timeout range starts at 40 ticks, which is a shorter span than the cooldown below, whose
     * range starts at 100.
     */
    val UNREACHABLE_TIMEOUT_TICKS: ConfigKey<Int> = ConfigKey.int(
        key = "unreachableTimeoutTicks", default = 200, range = 40..2_400,
        comment = "How long, in ticks, a villager keeps trying to reach a chest or shelf it cannot path to.",
    )

    /**
     * The default of 1,200 ticks is one minute at vanilla's tick rate.
     */
    val UNREACHABLE_COOLDOWN_TICKS: ConfigKey<Int> = ConfigKey.int(
        key = "unreachableCooldownTicks", default = 1_200, range = 100..24_000,
        comment = """How long, in ticks, a chest or shelf a villager could not reach is skipped before it is tried again.
            |A hauling villager or an errand-running child skips one for the rest of the day instead, unless the daylight cycle is off.""".trimMargin(),
    )

    /**
     * The default is a one-entry list holding only the wildcard, not an empty list.
     */
    val ALLOWED_ENCHANTMENTS: ConfigKey<List<String>> = ConfigKey.stringList(
        key = "allowedEnchantments", default = listOf("*"),
        comment = """Enchantments a librarian may put on books, by id. "*" allows every enchantment.""",
    )

    /**
     * Off by default, so clericLapisPerStack below decides the exchange.
     */
    val CLERIC_USE_VANILLA_RATES: ConfigKey<Boolean> = ConfigKey.bool(
        key = "clericUseVanillaRates", default = false,
        comment = "Use vanilla trade rates for the cleric's rotten flesh to lapis exchange.",
    )

    /**
     * Nine lapis per 64-flesh stack works out to about 7.1 flesh each, which is where the
     * description's figure of 7 comes from.
     */
    val CLERIC_LAPIS_PER_STACK: ConfigKey<Int> = ConfigKey.int(
        key = "clericLapisPerStack", default = 9, range = 1..64,
        comment = "Lapis produced from a stack of rotten flesh when clericUseVanillaRates is false: about 7 flesh per lapis, against vanilla's 32.",
    )

    /**
     * Empty by default; when it is set, each price must lie in 1..64 emeralds.
     */
    val TRADER_PRICES: ConfigKey<Map<String, Int>> = ConfigKey.intMap(
        key = "traderPrices", default = emptyMap(), range = 1..64,
        comment = "Emerald prices the village pays the wandering trader, by item id. Empty uses the datapack prices.",
    )

    /**
     * Only over_fence, lead and lead_teleport are named as choices, and lead_teleport is the
     * default.
     */
    val CULLING_MODE: ConfigKey<CullingMode> = ConfigKey.enum(
        key = "cullingMode",
        default = CullingMode.LEAD_TELEPORT,
        comment = """How a butcher gets a large animal to its smoker.
            |over_fence kills it in its pen and takes the drops over the fence — always available, and the
            |  only thing a pen of walls or trapdoors can do.
            |lead walks it out through a gate that stays shut, so the rest of the herd stays in. In a pen
            |  with a herd in it an animal the others box into a corner never reaches the gate, gives up and
            |  is culled where it stands.
            |lead_teleport is the default: it walks the animal out the same way, and lifts one that cannot
            |  reach the gate past it rather than giving up on it, so an animal always reaches the smoker.
            |Small animals are carried whatever this says. Replaces cullingTransport: false is over_fence.""".trimMargin(),
    ).replacing(listOf("cullingTransport")) { old ->
        // Only an old `cullingTransport: false` carries over. Anything else under that name keeps the default.
        old.get("cullingTransport")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean && !it.asBoolean }
            ?.let { JsonPrimitive("over_fence") }
    }

    /**
     * Bounded to 0..8 errands per day; 0 switches errands off.
     */
    val CHILD_ERRANDS_PER_DAY: ConfigKey<Int> = ConfigKey.int(
        key = "childErrandsPerDay", default = 2, range = 0..8,
        comment = """Errands a village child runs in a day, carrying a working villager's output to a shelf that
            |ordered it or to storage, during working hours only. 0 turns children's errands off.""".trimMargin(),
    )

    /**
     * load receives exactly this list, so a key declared above but left out of it is neither read
     * from nor written to the file.
     */
    val ALL: List<ConfigKey<*>> = listOf(
        HAULING_MODE, DEPOSIT_RANGE, SERVICE_AREAS,
        SPECIES_PER_ANIMAL_WORKER, PER_SPECIES_FLOOR,
        BREED_INTERVAL_TICKS, BREED_INTERVAL_OVERRIDES, FEED_PER_CULL, BREED_ONLY_BUTCHERS, CULL_PAUSE_TICKS, FIELD_USE_CHANCE, FISHING_JUNK_CHANCE, DO_NOT_HARVEST, PLANT_PERENNIALS, PLANT_CUTTINGS_NEAR_WATER, TOOLSMITH_MAKES_HOES, CENSUS_RESCAN_SECONDS, BINDING_RESCAN_TICKS, SIGNAL_INTERVAL_SECONDS,
        PRODUCTIVITY, PRODUCTIVITY_OVERRIDES, IDLE_TICKS, TASKS_BETWEEN_BREAKS, WORK_DURATION_TICKS, WATER_AVOIDANCE, UNREACHABLE_TIMEOUT_TICKS, UNREACHABLE_COOLDOWN_TICKS,
        ALLOWED_ENCHANTMENTS,
        CLERIC_USE_VANILLA_RATES, CLERIC_LAPIS_PER_STACK,
        TRADER_PRICES,
        CULLING_MODE, CHILD_ERRANDS_PER_DAY,
    )

    /**
     * Volatile makes a snapshot assigned by load on one thread visible to readers on others.
     * Because each load assigns a whole new ConfigValues instead of changing one in place, a
     * reader sees either the old set or the new one.
     */
    @Volatile
    var values: ConfigValues = ConfigValues(emptyMap())
        /**
         * The setter is private, so only load and setForTesting can reassign the snapshot.
         */
        private set

    /** Loads the file from the given config directory. */
    fun load(configDir: Path) {
        // ConfigFile gets HEADER and every key together, so it can both read values and write the
        // file with its descriptions.
        values = ConfigFile.load(configDir.resolve(FILE_NAME), HEADER, ALL)
    }

    /**
     * As an operator, this lets callers write CoreConfig[SOME_KEY], which reads from whatever
     * snapshot is current at the moment of the call.
     */
    operator fun <T : Any> get(key: ConfigKey<T>): T = values[key]

    /**
     * Works on the current snapshot like load does, so a later load discards anything set through
     * here.
     */
    fun <T : Any> setForTesting(key: ConfigKey<T>, value: T) {
        // with builds a new ConfigValues, and that new object is assigned as a whole, in keeping
        // with the snapshot rule above.
        values = values.with(key, value)
    }

    /** An old area key's number, if it is still in the file, is a number, and lies within [range]. */
    private fun JsonObject.serviceAreaNumber(name: String, range: IntRange): Int? {
        // Only a JSON number gets through this check; a quoted "16", an object or an array yields
        // null.
        val value = get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
        // Out-of-range numbers are dropped rather than clamped: a workstationRange of 100 against
        // 4..64 gives null, and the default applies instead.
        return value?.asInt?.takeIf { it in range }
    }
}
