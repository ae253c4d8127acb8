package dev.garnorio.vaw.api

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.EntityType
import java.util.concurrent.ConcurrentHashMap

/**
 * The seam between the core and the mods built on it: the core registers its services here, and
 * add-ons register the providers the core asks first. Every slot is empty until registered;
 * callers read them with `?.` and fall back to their own rule.
 */
object VawApi {
    /** Guard armories, registered by the core. */
    @Volatile
    var armoryAccess: ArmoryAccess? = null
        private set

    /** Shelf orders open to outside deliveries, registered by the core. */
    @Volatile
    var delivery: Deliveries? = null
        private set

    /** The infirmary, registered by the core. */
    @Volatile
    var infirmary: Infirmary? = null
        private set

    /** The village advancements, registered by the core. */
    @Volatile
    var advancements: Advancements? = null
        private set

    @Volatile
    var keepBackProvider: KeepBackProvider? = null
        private set

    @Volatile
    var schoolProvider: SchoolProvider? = null
        private set

    @Volatile
    var productivityProvider: ProductivityProvider? = null
        private set

    @Volatile
    var familyProvider: FamilyProvider? = null
        private set

    @Volatile
    var dietProvider: DietProvider? = null
        private set

    @Volatile
    var breedingProvider: BreedingProvider? = null
        private set

    /** Decides what a worker keeps back of what it carries; the reserve tag decides without one. */
    @Volatile
    var reserveProvider: ReserveProvider? = null

    /** Whatever provides guards; the guard armories open only once one is set. */
    @Volatile
    var guardProvider: Any? = null

    /** Told each time a working villager's blocked state changes. */
    @Volatile
    var signalListener: SignalListener? = null

    /** Where dinner can be had around a place. */
    @Volatile
    var dinnerTables: DinnerTables? = null
        private set

    /** The cabinet a villager sets the tables from, if it sets them. */
    @Volatile
    var tableSetters: TableSetters? = null
        private set

    /** The helping a served meal block gives. */
    @Volatile
    var mealPortions: MealPortions? = null
        private set

    /** Whether villagers have children at bedtime instead of through other means. */
    @Volatile
    var bedtimeBreeding: Boolean = false
        private set

    /** Entity types besides the mod's villager that show the error icon over their heads. */
    val errorIconTypes: MutableSet<EntityType<*>> = ConcurrentHashMap.newKeySet()

    /** Entity types besides the mod's villager that swing their working tool. */
    val toolSwingTypes: MutableSet<EntityType<*>> = ConcurrentHashMap.newKeySet()

    /** Entity types that draw a uniform hat as armour on the head. */
    val headwearAsArmourTypes: MutableSet<EntityType<*>> = ConcurrentHashMap.newKeySet()

    fun registerArmoryAccess(access: ArmoryAccess) { armoryAccess = access }

    fun registerDeliveries(deliveries: Deliveries) { delivery = deliveries }

    fun registerInfirmary(infirmary: Infirmary) { this.infirmary = infirmary }

    fun registerAdvancements(advancements: Advancements) { this.advancements = advancements }

    fun registerKeepBackProvider(provider: KeepBackProvider) { keepBackProvider = provider }

    fun registerSchoolProvider(provider: SchoolProvider) { schoolProvider = provider }

    fun registerProductivityProvider(provider: ProductivityProvider) { productivityProvider = provider }

    fun registerFamilyProvider(provider: FamilyProvider) { familyProvider = provider }

    fun registerDietProvider(provider: DietProvider) { dietProvider = provider }

    fun registerBreedingProvider(provider: BreedingProvider) { breedingProvider = provider }

    fun registerDinnerTables(tables: DinnerTables) { dinnerTables = tables }

    fun registerTableSetters(setters: TableSetters) { tableSetters = setters }

    fun registerMealPortions(portions: MealPortions) { mealPortions = portions }

    /** Turns bedtime breeding on; other breeding yields to it. */
    fun enableBedtimeBreeding() { bedtimeBreeding = true }
}

/** Where dinner can be had: the table surfaces [around] a place, nearest first. */
fun interface DinnerTables {
    fun surfaces(level: ServerLevel, around: BlockPos): List<BlockPos>
}
