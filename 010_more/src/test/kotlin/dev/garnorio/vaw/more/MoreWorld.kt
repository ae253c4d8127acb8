package dev.garnorio.vaw.more

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.garnorio.vaw.VillagerHooks
import dev.garnorio.vaw.VillagersAtWork
import dev.garnorio.vaw.more.profession.MoreProfessions
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import net.fabricmc.fabric.api.resource.v1.ResourceLoader
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.minecraft.core.BlockPos
import net.minecraft.core.GlobalPos
import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.server.Bootstrap
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.packs.PackType
import net.minecraft.server.packs.resources.PreparableReloadListener
import net.minecraft.server.packs.resources.Resource
import net.minecraft.server.packs.resources.ResourceManager
import net.minecraft.tags.TagLoader
import net.minecraft.world.attribute.EnvironmentAttributes
import net.minecraft.world.entity.EntitySpawnReason
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.village.poi.PoiTypes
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
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.entity.EntityTypeTest
import vectorwing.farmersdelight.common.block.AbstractStoveBlock
import vectorwing.farmersdelight.common.block.CabinetBlock
import vectorwing.farmersdelight.common.block.CookingPotBlock
import vectorwing.farmersdelight.common.block.FeastBlock
import vectorwing.farmersdelight.common.block.entity.CuttingBoardBlockEntity

/**
 * The host's part for these tests, as Fabric and the game would do it: the game started, the
 * blocks of Farmer's Delight, the mods started with Farmer's Delight loaded, their data and tags
 * read, and small worlds ticked with the hooks the mixins add to the villager's server step.
 */
object MoreWorld {
    init {
        Bootstrap.bootStrap()
    }

    val CABINET = withItem(block("oak_cabinet", "farmersdelight", ::CabinetBlock))
    val STOVE = withItem(block("stove", "farmersdelight") { object : AbstractStoveBlock(it) {} })
    val POT = withItem(block("cooking_pot", "farmersdelight", ::CookingPotBlock))
    val BOARD = withItem(block("cutting_board", "farmersdelight") { object : BaseEntityBlock(it) {
        override fun newBlockEntity(pos: BlockPos, state: BlockState) = CuttingBoardBlockEntity(pos, state)
    } })
    val KNIFE = item("flint_knife", "farmersdelight", Item.Properties().stacksTo(1))
    val CABBAGE = item("cabbage", "farmersdelight", Item.Properties())
    val CABBAGE_LEAF = item("cabbage_leaf", "farmersdelight", Item.Properties())
    val SOUP = item("vegetable_soup", "farmersdelight", Item.Properties().stacksTo(16))
    val FEAST = withItem(block("stuffed_pumpkin_block", "farmersdelight") { FeastBlock(it) { SOUP } })
    val MILK_BOTTLE = item("milk_bottle", "farmersdelight", Item.Properties().stacksTo(16))
    val PLATE = item("plate", "vaw_after_work", Item.Properties())
    val SMALL_PLATE = item("small_plate", "vaw_after_work", Item.Properties())

    /** The mods' folders, then this test's own data (the game's and Farmer's Delight's tags). */
    private val packs: List<Path>

    init {
        val loader = FabricLoader.getInstance()
        loader.configDir = Files.createDirectories(Paths.get("target", "config"))
        val mods = javaClass.classLoader.getResources("fabric.mod.json").toList().map { url ->
            val uri = url.toURI()
            if (uri.scheme == "jar") runCatching { FileSystems.newFileSystem(uri, emptyMap<String, Any>()) }
            val root = Paths.get(uri).parent
            val id = Files.newBufferedReader(root.resolve("fabric.mod.json")).use { JsonParser.parseReader(it) }
            ModContainer(id.asJsonObject.get("id").asString, root)
        }
        mods.forEach(loader::addMod)
        loader.addMod(ModContainer("farmersdelight", Paths.get(javaClass.getResource("/data")!!.toURI()).parent))
        VillagersAtWork.onInitialize()
        MoreVillagersAtWork.onInitialize()
        packs = mods.sortedBy { it.id }.map { it.root } + listOf(loader.getModContainer("farmersdelight").get().root) +
            ResourceLoader.getBuiltinPacks().map { it.container().root.resolve("resourcepacks/${it.id().path}") }
        reload()
    }

    private fun <B : Block> block(path: String, namespace: String, make: (BlockBehaviour.Properties) -> B): B {
        val key = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath(namespace, path))
        return Registry.register(BuiltInRegistries.BLOCK, key, make(BlockBehaviour.Properties.of().setId(key)))
    }

    private fun <B : Block> withItem(block: B): B {
        val id = BuiltInRegistries.BLOCK.getKey(block)
        item(id.path, id.namespace, Item.Properties().useBlockDescriptionPrefix()) { BlockItem(block, it) }
        return block
    }

    private fun item(path: String, namespace: String, properties: Item.Properties, make: (Item.Properties) -> Item = ::Item): Item {
        val key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(namespace, path))
        return Registry.register(BuiltInRegistries.ITEM, key, make(properties.setId(key)))
    }

    /** What a data reload does: every listener reads the packs, and the tags are bound anew. */
    private fun reload() {
        val manager = ResourceManager { path, filter ->
            val found = LinkedHashMap<Identifier, Resource>()
            for (pack in packs) {
                val data = pack.resolve("data")
                if (!Files.isDirectory(data)) continue
                Files.list(data).use { it.toList() }.forEach { namespace ->
                    val dir = namespace.resolve(path)
                    if (Files.isDirectory(dir)) Files.walk(dir).use { it.toList() }.filter(Files::isRegularFile).forEach { file ->
                        val id = Identifier.fromNamespaceAndPath(namespace.fileName.toString().trimEnd('/'),
                            data.relativize(file).toString().substringAfter('/').trimStart('/'))
                        if (filter.test(id)) found[id] = Resource(pack.toString()) { Files.newInputStream(file) }
                    }
                }
            }
            found
        }
        val state = PreparableReloadListener.SharedState(manager)
        ResourceLoader.get(PackType.SERVER_DATA).reloadListeners.values.forEach { it.reload(state) }
        bind(BuiltInRegistries.BLOCK, manager)
        bind(BuiltInRegistries.ITEM, manager)
        bind(BuiltInRegistries.ENTITY_TYPE, manager)
        bind(BuiltInRegistries.POINT_OF_INTEREST_TYPE, manager)
    }

    private fun <T> bind(registry: Registry<T>, manager: ResourceManager) {
        val folder = "tags/" + registry.key().identifier().path
        val files = LinkedHashMap<Identifier, MutableList<JsonObject>>()
        for ((file, resource) in manager.listResources(folder) { it.path.endsWith(".json") }) {
            val tag = Identifier.fromNamespaceAndPath(file.namespace, file.path.removePrefix("$folder/").removeSuffix(".json"))
            files.getOrPut(tag) { mutableListOf() } += resource.openAsReader().use { JsonParser.parseReader(it).asJsonObject }
        }
        TagLoader.bind(registry, files)
    }

    /**
     * A new level on a new server whose data holds [recipes], at work time, with a stone floor at
     * y 64 from -12 to 12.
     */
    fun level(vararg recipes: Recipe<*>): ServerLevel {
        val manager = RecipeManager(recipes.mapIndexed { i, recipe ->
            RecipeHolder<Recipe<*>>(ResourceKey.create(RECIPES, Identifier.fromNamespaceAndPath("test", "r$i")), recipe)
        })
        val level = object : ServerLevel(MinecraftServer()) {
            override fun recipeAccess() = manager

            // As the game does, a block that is a point of interest is recorded as one.
            override fun setBlock(pos: BlockPos, state: BlockState, flags: Int): Boolean =
                super.setBlock(pos, state, flags).also { PoiTypes.forState(state).ifPresent { poiManager.add(pos.immutable(), it) } }
        }
        level.dayTime = 3000
        BlockPos.betweenClosed(-12, 64, -12, 12, 64, 12).forEach { level.setBlockAndUpdate(it, Blocks.STONE.defaultBlockState()) }
        return level
    }

    private val RECIPES = ResourceKey.createRegistryKey<Recipe<*>>(Identifier.withDefaultNamespace("recipe"))

    /** An adult villager of [profession] standing at [at], its job site at [site]. */
    fun villager(level: ServerLevel, profession: String, site: BlockPos, at: BlockPos): Villager {
        val villager = EntityType.VILLAGER.create(level, EntitySpawnReason.TRIGGERED)!!
        val holder = BuiltInRegistries.VILLAGER_PROFESSION.get(Identifier.parse(profession)).get()
        villager.villagerData = villager.villagerData.withProfession(holder)
        villager.setPos(at.x + 0.5, at.y.toDouble(), at.z + 0.5)
        site(level, site)
        villager.brain.setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(level.dimension(), site))
        level.addFreshEntity(villager)
        return villager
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
