package dev.garnorio.vaw.more

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import dev.garnorio.vaw.VillagerHooks
import dev.garnorio.vaw.more.common.ClaimGate
import dev.garnorio.vaw.more.profession.MoreProfessions
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Paths
import java.util.function.BiPredicate
import java.util.function.Predicate
import net.fabricmc.api.ModInitializer
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.minecraft.core.BlockPos
import net.minecraft.core.GlobalPos
import net.minecraft.core.Holder
import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.server.Bootstrap
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.attribute.EnvironmentAttributes
import net.minecraft.world.entity.EntitySpawnReason
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.village.poi.PoiManager
import net.minecraft.world.entity.ai.village.poi.PoiManager.Occupancy
import net.minecraft.world.entity.ai.village.poi.PoiType
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.crafting.Recipe
import net.minecraft.world.item.crafting.RecipeHolder
import net.minecraft.world.item.crafting.RecipeManager
import net.minecraft.world.level.block.BaseEntityBlock
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.entity.EntityTypeTest
import vectorwing.farmersdelight.common.registry.ModBlocks
import vectorwing.farmersdelight.common.registry.ModItems

/**
 * The host's part for these tests, as Fabric and the game would do it: the game started, the
 * blocks of Farmer's Delight, the mods started with Farmer's Delight loaded, their data and tags
 * read, and small worlds ticked with the hooks the mixins add to the villager's server step.
 */
object MoreWorld {
    init {
        Bootstrap.bootStrap()
    }

    // Farmer's Delight's own, as its mod registers them.
    val CABINET = ModBlocks.OAK_CABINET.get()
    val STOVE = ModBlocks.STOVE.get()
    val POT = ModBlocks.COOKING_POT.get()
    val BOARD = ModBlocks.CUTTING_BOARD.get()
    val KNIFE = ModItems.FLINT_KNIFE.get()
    val CABBAGE = ModItems.CABBAGE.get()
    val CABBAGE_LEAF = ModItems.CABBAGE_LEAF.get()
    val SOUP = ModItems.VEGETABLE_SOUP.get()
    val FEAST = ModBlocks.STUFFED_PUMPKIN_BLOCK.get()
    val MILK_BOTTLE = ModItems.MILK_BOTTLE.get()
    val PLATE = item("plate", "vaw_after_work", Item.Properties())
    val SMALL_PLATE = item("small_plate", "vaw_after_work", Item.Properties())

    /** The game's recipes, as the data reload at start read them. */
    private val gameRecipes: RecipeManager

    init {
        val loader = FabricLoader.getInstance()
        loader.configDir = Files.createDirectories(Paths.get("target", "config"))
        // As the example's loader: every mod on the class path (Farmer's Delight among them), each
        // started after the mods it depends on or suggests.
        val mods = javaClass.classLoader.getResources("fabric.mod.json").toList().associate { url ->
            val uri = url.toURI()
            if (uri.scheme == "jar") runCatching { FileSystems.newFileSystem(uri, emptyMap<String, Any>()) }
            val root = Paths.get(uri).parent
            val json = Files.newBufferedReader(root.resolve("fabric.mod.json")).use { JsonParser.parseReader(it) }.asJsonObject
            loader.addMod(ModContainer(json["id"].asString, root))
            json["id"].asString to json
        }
        val started = HashSet<String>()
        fun start(id: String) {
            val mod = mods[id]?.takeIf { started.add(id) } ?: return
            for (key in listOf("depends", "suggests")) mod.getAsJsonObject(key)?.keySet()?.forEach(::start)
            for (entry in mod.getAsJsonObject("entrypoints")?.getAsJsonArray("main") ?: JsonArray()) {
                val type = Class.forName(if (entry.isJsonObject) entry.asJsonObject["value"].asString else entry.asString)
                val init = type.fields.firstOrNull { it.name == "INSTANCE" }?.get(null) ?: type.getDeclaredConstructor().newInstance()
                (init as ModInitializer).onInitialize()
            }
        }
        mods.keys.forEach(::start)
        gameRecipes = reload()
    }

    private fun item(path: String, namespace: String, properties: Item.Properties, make: (Item.Properties) -> Item = ::Item): Item {
        val key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(namespace, path))
        return Registry.register(BuiltInRegistries.ITEM, key, make(properties.setId(key)))
    }

    /**
     * What a data reload does, on a server of its own: the game's data, the mods' and this test's own
     * (Farmer's Delight's tags) are read, the tags bound and every listener run. Gives the recipes read.
     */
    private fun reload(): RecipeManager = MinecraftServer().also { it.reloadResources() }.recipeManager

    /**
     * A new level on a new server whose data holds the game's recipes and [recipes], at work time,
     * with a stone floor at y 64 from -12 to 12.
     */
    fun level(vararg recipes: Recipe<*>): ServerLevel {
        val manager = RecipeManager(gameRecipes.recipes + recipes.mapIndexed { i, recipe ->
            RecipeHolder<Recipe<*>>(ResourceKey.create(RECIPES, Identifier.fromNamespaceAndPath("test", "r$i")), recipe)
        })
        val level = object : ServerLevel(MinecraftServer()) {
            override fun recipeAccess() = manager

            // Its points of interest with the hooks PoiManagerClaimMixin injects at the heads of the job-site search and claim.
            override fun makePoiManager(): PoiManager = object : PoiManager(this) {
                override fun findAllClosestFirstWithType(
                    type: Predicate<Holder<PoiType>>, pos: Predicate<BlockPos>, center: BlockPos, radius: Int, occupancy: Occupancy,
                ) = super.findAllClosestFirstWithType(type, ClaimGate.positions(this, pos), center, radius, occupancy)

                override fun take(type: Predicate<Holder<PoiType>>, pos: BiPredicate<Holder<PoiType>, BlockPos>, center: BlockPos, radius: Int) =
                    super.take(type, ClaimGate.claims(this, pos), center, radius)
            }
        }
        level.dayTime = 3000
        BlockPos.betweenClosed(-12, 64, -12, 12, 64, 12).forEach { level.setBlockAndUpdate(it, Blocks.STONE.defaultBlockState()) }
        return level
    }

    private val RECIPES = ResourceKey.createRegistryKey<Recipe<*>>(Identifier.withDefaultNamespace("recipe"))

    /** An adult villager of [profession] standing at [at], its job site at [site]. */
    fun villager(level: ServerLevel, profession: String, site: BlockPos, at: BlockPos): Villager {
        val villager = TradingVillager(level)
        val holder = BuiltInRegistries.VILLAGER_PROFESSION.get(Identifier.parse(profession)).get()
        villager.villagerData = villager.villagerData.withProfession(holder)
        villager.setPos(at.x + 0.5, at.y.toDouble(), at.z + 0.5)
        site(level, site)
        villager.brain.setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(level.dimension(), site))
        level.addFreshEntity(villager)
        return villager
    }

    /** A villager with the hook VillagerMoreMixin injects at the head of updateTrades. */
    private class TradingVillager(level: ServerLevel) : Villager(EntityType.VILLAGER, level) {
        override fun updateTrades(level: ServerLevel) {
            if (!MoreProfessions.updateTrades(this, level)) super.updateTrades(level)
        }
    }

    /** Takes a ticket of the job site at [pos], as a villager claiming it does. */
    fun site(level: ServerLevel, pos: BlockPos) {
        level.poiManager.take({ true }, { _, at -> at == pos }, pos, 1)
    }

    /**
     * Runs the server for [ticks] ticks; each villager does what the time of day has it do and is
     * stepped through the mixins' hooks.
     */
    fun tick(level: ServerLevel, ticks: Int) = repeat(ticks) {
        level.server.tickServer()
        for (villager in level.getEntities(EntityTypeTest.forClass(Villager::class.java)) { true }) {
            villager.brain.setActiveActivity(
                level.environmentAttributes().getValue(EnvironmentAttributes.VILLAGER_ACTIVITY, villager.position()))
            VillagerHooks.beforeServerAiStep(villager, level)
            VillagerHooks.onServerAiStep(villager, level)
            MoreProfessions.onServerAiStep(villager, level)
        }
    }
}
