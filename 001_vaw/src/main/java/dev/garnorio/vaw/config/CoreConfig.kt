/*
 * Declares every option of the core configuration file with its default, allowed range and
 * description, and holds the values last read from that file. load resolves the file under the
 * config directory and passes it to ConfigFile.load with the header and the ALL key list, then
 * replaces the whole ConfigValues snapshot in one assignment. get and restockLimits read from
 * whatever snapshot is current. Until load runs, values is a ConfigValues built from an empty map.
 * Two keys also register migrations with replacing: a function that builds the new key's JSON from
 * retired keys, or returns null to keep the default.
 */
package dev.garnorio.vaw.config

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import dev.garnorio.vaw.logic.order.RestockLimits
import dev.garnorio.vaw.logic.profession.ServiceAreas
import java.nio.file.Path

/**
 * Cached, validated access to vaw.json5.
 *
 * Reads come from a snapshot that load swaps wholesale, so a reload never shows
 * an object half replaced. Keys are declared to the file once, here, in ALL.
 */
object CoreConfig {
    /**
     * Resolved against the directory given to load, so the file always sits directly inside that
     * directory.
     */
    const val FILE_NAME = "vaw.json5"

    /** Allowed values for restock caps and minimum orders. */
    private val RESTOCK_RANGE = 1..1024
    /**
     * trimIndent drops the raw string's first and last blank lines and its common indentation, so
     * the header starts at column zero however this source is indented.
     */
    private val HEADER = """
        Villagers at Work: core configuration.
        JSON5-style: comments are allowed. Missing keys are restored with their defaults.
        Every option is described at https://vaw-docs.example/customization/configuration.html""".trimIndent()

    /**
     * Each key takes its JSON name, a default, an inclusive range for numbers, and a description.
     */
    val HAULING_MODE = ConfigKey.enum("haulingMode", HaulingMode.ALLAYS,
        """Who carries output from workstation containers to village storage.
Allays haul only if nobody has given them an item; any allay you give an item to stays vanilla.
Off leaves every allay entirely vanilla.""")
    /**
     * Values are accepted only within 8..128, both ends included.
     */
    val DEPOSIT_RANGE = ConfigKey.int("depositRange", 48, 8..128,
        """How far, in blocks, a villager walks to reach village storage.
Guards an invariant: vanilla pathfinding fails silently on long routes. Do not raise it without measuring.""")
    /**
     * One integer per workstation block id, each bounded by ServiceAreas.RANGE. The replacing
     * function is handed the parsed JSON object and answers with the serviceAreas value to start
     * from, or null.
     */
    val SERVICE_AREAS = ConfigKey.intMap(
        "serviceAreas", ServiceAreas.DEFAULTS,
        """How far, in blocks, a villager works around its workstation, by workstation block id.
The composter is the farmer's field, a square this far out each way: 4 is a 9x9.
The smoker and the loom are where the butcher and the shepherd look for animals, and the barrel
is where the fisherman looks for water. A block left out keeps its default, and a modded
workstation takes its profession's vanilla one. Every other profession works at its station.
Larger areas cost more to scan, the farmer's most of all. Replaces workstationRange and fishingRange.""",
        range = ServiceAreas.RANGE,
    ).replacing(listOf("workstationRange", "fishingRange")) { json ->
        // Carries the old radii over: workstationRange to the smoker and loom, fishingRange to the barrel.
        val animals = serviceAreaLegacy(json, "workstationRange", 4..64)
        // Each old radius is kept only inside the bounds it had before. For example,
        // workstationRange 10 with no fishingRange gives animals = 10 and fishing = null.
        val fishing = serviceAreaLegacy(json, "fishingRange", 2..16)
        // Neither old key gave a usable number, so there is nothing to carry over and serviceAreas
        // keeps its defaults.
        if (animals == null && fishing == null) {
            null
        } else {
            // The object is built from every entry in DEFAULTS, not just the migrated ones, so the
            // result is a full map. With animals = 10 and fishing = null, the smoker and loom get
            // 10 and the barrel keeps its default.
            JsonObject().also { obj ->
                for ((block, area) in ServiceAreas.DEFAULTS) obj.addProperty(block, when (block) {
                    "minecraft:smoker", "minecraft:loom" -> animals ?: area
                    "minecraft:barrel" -> fishing ?: area
                    else -> area
                })
            }
        }
    }
    /**
     * Inclusive range 1..8.
     */
    val SPECIES_PER_ANIMAL_WORKER = ConfigKey.int("speciesPerAnimalWorker", 2, 1..8,
        "How many species one butcher manages (see the wiki: Animals).")
    /**
     * The lower bound of 0 is allowed by the range, so the floor can be set to zero.
     */
    val PER_SPECIES_FLOOR = ConfigKey.int("perSpeciesFloor", 4, 0..64,
        """Culling never takes a species below this many adults.
Guards an invariant: 0 lets a butcher cull a species to extinction.""")
    val BREED_ONLY_BUTCHERS = ConfigKey.bool("breedOnlyButchers", false,
        """Let a butcher with feed and no culling tool breed its animals and never cull them, for a
cramming farm. Off, a butcher needs its culling tool, a Farmer's Delight knife where that mod is
installed and an axe where it is not: without one it breeds nothing, shows the tool it is
missing, and the toolsmith makes it one.""")
    /**
     * Ticks, in 0..200, where 0 is the lowest accepted value.
     */
    val CULL_PAUSE_TICKS = ConfigKey.int("cullPauseTicks", 20, 0..200, """How long, in ticks, a butcher stands at its smoker with the animal before killing it, and the longest
it waits by the fence for an animal that does not come: one it went to over the fence, or one on its lead
that cannot get out, which it then lifts out. Without it the kill lands the moment the butcher is near
enough, which reads as culling on the way past. 0 kills on arrival, as it used to.""")
    /**
     * A probability, accepted from 0.0 to 1.0 inclusive.
     */
    val FIELD_USE_CHANCE = ConfigKey.double("fieldUseChance", 0.5, 0.0..1.0,
        """Chance that each bone meal the farmer collects goes on its own crops rather than to storage.
Rolled independently every time, never alternated.""")
    val FISHING_JUNK_CHANCE = ConfigKey.double("fishingJunkChance", 0.5, 0.0..1.0,
        """Chance that a fisherman's catch is junk (string, sticks, leather, bones...) rather than fish.
Vanilla's is about 0.1, at which a fisherman cannot even replace its own rod. Villagers only:
a player's fishing is untouched. Treasure is never caught by a villager either way.""")
    /**
     * A list of block id strings that defaults to empty, so out of the box no crop is excluded.
     */
    val DO_NOT_HARVEST = ConfigKey.stringList("doNotHarvest", emptyList(),
        """Plants a farmer must leave alone, by block id, for example ["minecraft:sweet_berry_bush"].
A listed plant stops being a crop: it is never harvested and never sown, and because it is still
something standing on the ground it is never tilled under or replanted over either.""")
    val PLANT_PERENNIALS = ConfigKey.bool("plantPerennials", true,
        """Let the farmer plant the crops it harvests without uprooting: sugar cane, bamboo and cactus,
sweet berry bushes, and Farmer's Delight rice beside rice already growing. Off, it still
harvests them but never plants a new one, so they stay where you put them.""")
    val PLANT_CUTTINGS_NEAR_WATER = ConfigKey.bool("plantCuttingsNearWater", false,
        """Let the farmer plant cane, bamboo or cactus on ground within farmland's water range while dry
ground is still free. Water in a field is usually there to keep farmland moist, and a cutting
planted on its bank takes that plot for good, so by default the farmer keeps to dry ground.
A plant that only stands beside water, such as sugar cane, is unaffected either way.""")
    val TOOLSMITH_MAKES_HOES = ConfigKey.bool("toolsmithMakesHoes", true,
        """Let the toolsmith make a hoe for every farmer. The hoe is what grows a farmer's field: without
one it still harvests, replants and sows the farmland already there, but never tills new ground
or plants on open ground. Off, a farmer gets a hoe only from you, on its shelf, so you choose
which fields grow.""")
    /**
     * This interval is in seconds, while bindingRescanTicks below is in ticks. Keep the units
     * apart when comparing them.
     */
    val CENSUS_RESCAN_SECONDS = ConfigKey.int("censusRescanSeconds", 5, 1..300,
        "How often, in seconds, an animal worker recounts the animals it manages.")
    val BINDING_RESCAN_TICKS = ConfigKey.int("bindingRescanTicks", 20, 5..1200,
        """How often, in ticks, a villager re-checks the shelf and chests around its workstation.
Results are cached in between; scans never run every tick.""")
    val SIGNAL_INTERVAL_SECONDS = ConfigKey.int("signalIntervalSeconds", 4, 1..60,
        "How often, in seconds, a villager missing more than one mandatory item repeats its angry particles.")
    /**
     * The global fraction, used for any profession without an entry in productivityOverrides.
     */
    val PRODUCTIVITY = ConfigKey.double("productivity", 0.7, 0.0..1.0,
        """How hard a villager works: the share of its time it spends working while it has work to do, the
rest taken as breaks (breakTicks). At 0.7 it works 70% of that time.
1.0 is the old behaviour exactly — every task the moment it appears and no breaks, which reads as
a machine: it harvests a crop on the tick it ripens, empties its field, then stands still all day.
Guards an invariant: 0.0 means the villager never takes on new work at all, and stands at a fully
stocked station doing nothing.
With the MCA extension this is what a villager in a middling mood works at: a happier one works harder.""")
    /**
     * A map from profession id to a fraction. Every value must lie in 0.0..1.0, and the map is
     * empty by default.
     */
    val PRODUCTIVITY_OVERRIDES = ConfigKey.doubleMap("productivityOverrides", emptyMap(), 0.0..1.0,
        """Productivity for one profession, by id, for example {"minecraft:farmer": 0.9}.""")
    /**
     * With the defaults, productivity 0.7 and 100 ticks, the description's arithmetic gives about
     * 12 seconds of work before each 5-second break.
     */
    val BREAK_TICKS = ConfigKey.int("breakTicks", 100, 20..2400,
        """How long, in ticks, a villager's break from work lasts. Below productivity 1.0 a villager owes
rest for the work it does, and takes it as a break once it owes a whole one: at 0.7 it works
70% of the time it has work, so a 5-second break comes after about 12 seconds of work.""")
    val WORK_DURATION_TICKS = ConfigKey.int("workDurationTicks", 100, 20..1200,
        "How long, in ticks, a villager works to craft or exchange one batch.")
    val WATER_AVOIDANCE = ConfigKey.int("waterAvoidance", 32, 0..64,
        """How dearly a villager avoids water on its way to work, as a pathfinding cost per block of it.
Vanilla's own cost is 8, which a short cut across a pool easily beats, and this mod sends villagers
much further than vanilla does — past your fisherman's pond, all day. Raising it sends them round.
It is a cost and never a wall: storage across a stream is still reachable, just last. 8 is vanilla.""")
    val UNREACHABLE_TIMEOUT_TICKS = ConfigKey.int("unreachableTimeoutTicks", 200, 40..2400,
        "How long, in ticks, a villager keeps trying to reach a chest or shelf it cannot path to, or an animal that cannot come to it.")
    val UNREACHABLE_COOLDOWN_TICKS = ConfigKey.int("unreachableCooldownTicks", 1200, 100..24000,
        """How long, in ticks, a chest, shelf or animal a villager could not reach is skipped before it is tried again.
A hauling villager or an errand-running child skips a chest or shelf for the rest of the day instead, unless the daylight cycle is off.""")
    val ALLOWED_ENCHANTMENTS = ConfigKey.stringList("allowedEnchantments", listOf("*"),
        """Enchantments a librarian may put on books, by id. "*" allows every enchantment.""")
    val CLERIC_USE_VANILLA_RATES = ConfigKey.bool("clericUseVanillaRates", false,
        "Use vanilla trade rates for the cleric's rotten flesh to lapis exchange.")
    val CLERIC_LAPIS_PER_STACK = ConfigKey.int("clericLapisPerStack", 9, 1..64,
        """Lapis produced from a stack of rotten flesh when clericUseVanillaRates is false: about 7 flesh per lapis, against vanilla's 32.""")
    /**
     * Every price in the map must lie in 1..64. An empty map is the default.
     */
    val TRADER_PRICES = ConfigKey.intMap("traderPrices", emptyMap(),
        "Emerald prices the village pays the wandering trader, by item id. Empty uses the datapack prices.",
        range = 1..64)
    /**
     * retired maps the string "lead" onto LEAD_TELEPORT, so a file still naming that mode keeps
     * loading. The replacing function handles the older cullingTransport key.
     */
    val CULLING_MODE = ConfigKey.enum("cullingMode", CullingMode.LEAD_TELEPORT,
        """How a butcher gets a large animal to its smoker.
over_fence kills it in its pen and takes the drops over the fence — always available, and the
  only thing a pen of walls or trapdoors can do.
lead_teleport is the default: it walks the animal out through a gate that stays shut, so the rest
  of the herd stays in, and lifts one that cannot reach the gate past it rather than giving up on
  it, so an animal always reaches the smoker. lead, the same without the lift, is gone: it reads
  as lead_teleport.
Small animals are carried whatever this says. Replaces cullingTransport: false is over_fence.""",
        retired = mapOf("lead" to CullingMode.LEAD_TELEPORT)).replacing(listOf("cullingTransport")) { json ->
        // Carries the old setting over: false was over_fence; anything else keeps the default.
        val old = json.get("cullingTransport")
        // Only a JSON boolean false migrates, giving "over_fence". true, the string "false", a
        // number, or an absent key all return null and leave the default, LEAD_TELEPORT.
        if (old != null && old.isJsonPrimitive && old.asJsonPrimitive.isBoolean && !old.asBoolean) {
            JsonPrimitive("over_fence")
        } else {
            null
        }
    }
    /**
     * Caps are keyed by item id or tag, and each value is bounded by RESTOCK_RANGE, 1..1024.
     */
    val RESTOCK_CAPS = ConfigKey.intMap("restockCaps", emptyMap(),
        """How many of an item a customer's shelf is filled to, by item id or by the tag a profession's
requirements name, for example {"minecraft:wheat": 32, "#vaw:animal_feed": 8}. The shelf asks
for more while it holds less. An item's own entry wins over its tag's. Left out, an item keeps its
datapack's max, or one use's worth: butcher feed 16 on top of the one kept back, sugar cane 18,
sticks (a fisherman's 8), leather, string, feathers, paper and rotten flesh 64, and the
toolsmith's metals 16. Fuel is never on a shelf: see stationFuelLoad.""",
        range = RESTOCK_RANGE)
    /**
     * Same keys and bounds as restockCaps. The two maps are read together by restockLimits.
     */
    val RESTOCK_MIN_ORDERS = ConfigKey.intMap("restockMinOrders", emptyMap(),
        """The least of an item a villager carries to a customer's shelf, so the walk is worth it, by item
id or tag as restockCaps. A smaller load waits until the villager has more, its inventory is
full, or work ends. Left out, it is half the item's cap when the cap is 16 or more, and the whole
cap below that.""",
        range = RESTOCK_RANGE)
    /**
     * Off by default, so only workstations with a shelf attached get fuel.
     */
    val FUEL_STATIONS_WITHOUT_SHELF = ConfigKey.bool("fuelStationsWithoutShelf", false,
        """Let the farmer bring its bamboo to workstations that burn fuel and have no shelf attached, such
as the smoker of a villager the mod does not put to work. Off, only workstations with a shelf
attached get fuel. A plain furnace is no workstation, so yours are left alone either way.""")
    /**
     * Bamboo count in 1..64 per delivery.
     */
    val STATION_FUEL_LOAD = ConfigKey.int("stationFuelLoad", 16, 1..64,
        "How much bamboo the farmer carries before it takes it to a workstation's fuel slot.")
    /**
     * 0 is accepted and turns children's errands off.
     */
    val CHILD_ERRANDS_PER_DAY = ConfigKey.int("childErrandsPerDay", 2, 0..8,
        """Errands a village child runs in a day, carrying a working villager's output to a shelf that
ordered it or to storage, during working hours only. 0 turns children's errands off.""")

    /**
     * Must come after every key it names. Object properties are initialised top to bottom, so a
     * key declared below this list would still be null when the list is built.
     */
    val ALL: List<ConfigKey<*>> = listOf(
        HAULING_MODE,
        DEPOSIT_RANGE,
        SERVICE_AREAS,
        SPECIES_PER_ANIMAL_WORKER,
        PER_SPECIES_FLOOR,
        BREED_ONLY_BUTCHERS,
        CULL_PAUSE_TICKS,
        FIELD_USE_CHANCE,
        FISHING_JUNK_CHANCE,
        DO_NOT_HARVEST,
        PLANT_PERENNIALS,
        PLANT_CUTTINGS_NEAR_WATER,
        TOOLSMITH_MAKES_HOES,
        CENSUS_RESCAN_SECONDS,
        BINDING_RESCAN_TICKS,
        SIGNAL_INTERVAL_SECONDS,
        PRODUCTIVITY,
        PRODUCTIVITY_OVERRIDES,
        BREAK_TICKS,
        WORK_DURATION_TICKS,
        WATER_AVOIDANCE,
        UNREACHABLE_TIMEOUT_TICKS,
        UNREACHABLE_COOLDOWN_TICKS,
        ALLOWED_ENCHANTMENTS,
        CLERIC_USE_VANILLA_RATES,
        CLERIC_LAPIS_PER_STACK,
        TRADER_PRICES,
        CULLING_MODE,
        CHILD_ERRANDS_PER_DAY,
        RESTOCK_CAPS,
        RESTOCK_MIN_ORDERS,
        FUEL_STATIONS_WITHOUT_SHELF,
        STATION_FUEL_LOAD,
    )

    /** The restock caps and minimum orders as currently loaded. */
    fun restockLimits(): RestockLimits = RestockLimits(get(RESTOCK_CAPS), get(RESTOCK_MIN_ORDERS))

    /**
     * Volatile, so a snapshot assigned by load on one thread is seen by reads on other threads.
     * Because load replaces the reference rather than mutating the old snapshot, a reader holds
     * either the old values or the new ones.
     */
    @Volatile
    var values = ConfigValues(emptyMap())
        private set

    /**
     * If ConfigFile.load throws, the assignment never happens and the previous snapshot stays in
     * place.
     */
    fun load(configDir: Path) {
        values = ConfigFile.load(configDir.resolve(FILE_NAME), HEADER, ALL)
    }

    /**
     * Each call reads values once, so a single lookup sees one snapshot. Two separate calls can
     * straddle a reload and see different snapshots.
     */
    operator fun <T : Any> get(key: ConfigKey<T>): T {
        return values[key]
    }

    /** Present only for tests of code that reads values directly. */
    fun <T : Any> setForTesting(key: ConfigKey<T>, value: T) {
        // Assigns the result of values.with back to the volatile field, so a test's change is
        // published the same way a load is.
        values = values.with(key, value)
    }

    /**
     * The old scan radius for the configuration to start from, or null when there is nothing to carry
     * forward: absent, a number out of the old range, or a value that is no number at all, in which
     * case the default applies.
     */
    private fun serviceAreaLegacy(json: JsonObject, name: String, range: IntRange): Int? {
        // get returns null for an absent key, which the next check turns into null.
        val value = json.get(name)
        // JSON null, objects, arrays, strings and booleans are all rejected here. Only a JSON
        // number goes on.
        if (value == null || !value.isJsonPrimitive || !value.asJsonPrimitive.isNumber) return null

        // asInt reads the number as an int, so a fractional radius such as 6.5 comes through as 6.
        val legacy = value.asInt
        // A number outside the old bounds is dropped rather than clamped. For example,
        // workstationRange 3 against 4..64 returns null, and the default applies.
        return if (legacy in range) legacy else null
    }
}
