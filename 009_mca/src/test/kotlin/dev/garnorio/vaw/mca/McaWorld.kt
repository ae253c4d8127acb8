/*
 * Starts the mods an MCA test needs, on first use of this object, and builds small worlds with MCA
 * villagers, players and containers. The init block points the Fabric loader at a new temporary
 * config directory holding a written config file. It then reads every fabric.mod.json on the class
 * path, registers each as a mod container, and runs each mod's main entrypoints after those of the
 * mods it lists under depends or suggests. The helpers below create a level on a new server, add
 * entities to it, and read containers back as item and count pairs for assertions.
 */
package dev.garnorio.vaw.mca

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.mojang.authlib.GameProfile
import net.conczin.mca.entity.VillagerEntityMCA
import net.conczin.mca.registry.EntitiesMCA
import net.fabricmc.api.ModInitializer
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.SimpleContainer
import net.minecraft.world.entity.EntitySpawnReason
import net.minecraft.world.entity.npc.villager.VillagerProfession
import net.minecraft.world.item.ItemStack
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Paths
import java.util.UUID

/**
 * Small MCA worlds on the stand-ins. The mods are started once, as the example's loader starts
 * them: every mod on the class path (the core, MCA, this part), each after the mods it depends on
 * or suggests.
 */
internal object McaWorld {
    init {
        // A new directory each run, so the only config the mods find is the file written next.
        val config = Files.createTempDirectory("vaw-mca-config")
        // Not the default spread, so the tests see that the file is read.
        Files.writeString(config.resolve(McaConfig.FILE_NAME), """{ "moodProductivity": 0.6 }""")
        val loader = FabricLoader.getInstance()
        // Set before any mod is started below, so config read at start comes from this directory.
        loader.configDir = config
        // Keyed by mod id. If two descriptors share an id, the later one's JSON is kept in the
        // map, though both are added to the loader.
        val mods = javaClass.classLoader.getResources("fabric.mod.json").toList().associate { url ->
            val uri = url.toURI()
            // Paths.get on a jar URI needs that jar's zip file system open. Any failure to open
            // it, such as it already being open, is ignored.
            if (uri.scheme == "jar") runCatching { FileSystems.newFileSystem(uri, emptyMap<String, Any>()) }
            val json = url.openStream().reader().use { JsonParser.parseReader(it) }.asJsonObject
            // The mod's root is the directory holding its fabric.mod.json.
            loader.addMod(ModContainer(json["id"].asString, Paths.get(uri).parent))
            json["id"].asString to json
        }
        // Holds the ids already started, so each mod is initialised at most once and a dependency
        // cycle ends instead of recursing forever.
        val started = HashSet<String>()
        fun start(id: String) {
            // Ids with no descriptor on the class path, and ids already started, return here. The
            // id is marked started before its dependencies run.
            val mod = mods[id]?.takeIf { started.add(id) } ?: return
            for (key in listOf("depends", "suggests")) mod.getAsJsonObject(key)?.keySet()?.forEach(::start)
            for (entry in mod.getAsJsonObject("entrypoints")?.getAsJsonArray("main") ?: JsonArray()) {
                // An entrypoint is either a plain class name or an object whose "value" holds the
                // class name.
                val type = Class.forName(if (entry.isJsonObject) entry.asJsonObject["value"].asString else entry.asString)
                // A Kotlin object is reached through its static INSTANCE field. Any other class is
                // built with its no-argument constructor.
                val init = type.fields.firstOrNull { it.name == "INSTANCE" }?.get(null) ?: type.getDeclaredConstructor().newInstance()
                (init as ModInitializer).onInitialize()
            }
        }
        // Map order follows the class path, but each start pulls its dependencies ahead of itself.
        mods.keys.forEach(::start)
    }

    fun level(): ServerLevel = ServerLevel(MinecraftServer())

    /**
     * The villager stands at the middle of block 0, 0, 0. With no profession given, it keeps the
     * profession it was created with. The !! throws if the entity type creates nothing.
     */
    fun villager(level: ServerLevel, profession: VillagerProfession? = null): VillagerEntityMCA =
        EntitiesMCA.MALE_VILLAGER.create(level, EntitySpawnReason.TRIGGERED)!!.also { villager ->
            profession?.let {
                villager.villagerData = villager.villagerData.withProfession(BuiltInRegistries.VILLAGER_PROFESSION.wrapAsHolder(it))
            }
            villager.setPos(0.5, 0.0, 0.5)
            level.addFreshEntity(villager)
        }

    fun player(level: ServerLevel): ServerPlayer =
        ServerPlayer(level.server, level, GameProfile(UUID.randomUUID(), "player")).also { level.addFreshEntity(it) }

    /**
     * Eight slots. addItem merges equal stacks, and whatever does not fit is dropped.
     */
    fun container(vararg stacks: ItemStack): SimpleContainer =
        SimpleContainer(8).apply { stacks.forEach { addItem(it) } }

    /**
     * Empty slots are skipped and slot order is kept, so one item split over two slots gives two
     * pairs.
     */
    fun SimpleContainer.stacks(): List<Pair<Any, Int>> = items.filterNot { it.isEmpty }.map { it.item to it.count }

    /**
     * True when the villager's block is this block or one step from it along one axis. From 0, 0,
     * 0, the position 1, 0, 0 is at distance 1 and reaches; 1, 0, 1 is at distance 2 and does not.
     */
    fun BlockPos.reaches(villager: VillagerEntityMCA) = villager.blockPosition().distManhattan(this) <= 1
}
