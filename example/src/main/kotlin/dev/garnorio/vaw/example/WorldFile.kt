package dev.garnorio.vaw.example

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.authlib.GameProfile
import com.mojang.serialization.Codec
import java.nio.file.Files
import java.nio.file.Path
import java.util.Optional
import java.util.UUID
import net.conczin.mca.entity.VillagerEntityMCA
import net.conczin.mca.server.world.data.FamilyTreeNode
import net.minecraft.core.BlockPos
import net.minecraft.core.GlobalPos
import net.minecraft.core.Registry
import net.minecraft.core.component.DataComponents
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.Container
import net.minecraft.world.entity.AgeableMob
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntitySpawnReason
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.DyeColor
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.alchemy.PotionContents
import net.minecraft.world.item.enchantment.EnchantmentHelper
import net.minecraft.world.item.enchantment.ItemEnchantments
import net.minecraft.world.level.block.LecternBlock
import net.minecraft.world.level.block.entity.LecternBlockEntity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.Property
import net.minecraft.world.level.storage.ValueInput

/**
 * Loads a world from a small JSON file into a level:
 * - `time`: the time of day to start at;
 * - `blocks`: each `{"at": [x, y, z], "to": [x, y, z]?, "block": id, "properties": {name: value}?,
 *   "items": [{"item": id, "count": n?}]?}` fills the box from `at` to `to` (later entries
 *   overwrite earlier ones); `items` are what a container holds, slot by slot (a lectern: its book);
 * - `entities`: each `{"type": id, "at": [x, y, z], ...}`; a villager has `profession`, `level`,
 *   `job_site` (its brain's memory), `items` (its inventory), `name`, `home` (its bed's head, its
 *   brain's memory), `food` (its food level), `sleeping` (true: lying in its home bed) and `wears` (items,
 *   each in its slot, read as a saved villager's equipment); an MCA villager (`mca:male_villager`,
 *   `mca:female_villager`) the same, its `mood`, `traits` (names, read as a saved villager's), `spouse` and
 *   `parents` (names of villagers in the file); the file's MCA villagers live in one village; an allay `items`; a player
 *   `name` (the first player is the world's owner, who gets the advancements); a living entity
 *   may have `health`, and a villager or an animal `age` (below 0 for a child, as the game counts);
 *   a sheep its `color` (a dye colour, e.g. `red`);
 * - an item is `{"item": id, "count": n?, "potion": id?, "enchantments": {id: level}?}`; a potion id gives a
 *   potion its contents; enchantments are stored on an enchanted book and put on any other item.
 */
object WorldFile {
    /** Loads [file] into [level]; returns the corners of the box its blocks fill, one block wider all round. */
    fun load(level: ServerLevel, file: Path): Pair<BlockPos, BlockPos> {
        val world = Files.newBufferedReader(file).use { JsonParser.parseReader(it).asJsonObject }
        world["time"]?.let { level.dayTime = it.asLong }
        val corners = ArrayList<BlockPos>()
        for (entry in world.getAsJsonArray("blocks")?.map { it.asJsonObject }.orEmpty()) {
            val state = state(entry)
            val from = pos(entry.getAsJsonArray("at"))
            val to = entry.getAsJsonArray("to")?.let(::pos) ?: from
            corners += listOf(from, to)
            for (pos in BlockPos.betweenClosed(from, to)) {
                // A job site block is a point of interest: the level records it, as the game does.
                level.setBlockAndUpdate(pos, state)
                val items = entry.getAsJsonArray("items") ?: continue
                val lectern = level.getBlockEntity(pos) as? LecternBlockEntity
                if (lectern != null) {
                    // A lectern holds one book, and shows it.
                    lectern.book = stack(level, items[0].asJsonObject)
                    level.setBlockAndUpdate(pos, state.setValue(LecternBlock.HAS_BOOK, true))
                    continue
                }
                val container = level.getBlockEntity(pos) as Container
                items.forEachIndexed { slot, item -> container.setItem(slot, stack(level, item.asJsonObject)) }
            }
        }
        val made = ArrayList<Pair<JsonObject, Entity>>()
        for (entry in world.getAsJsonArray("entities")?.map { it.asJsonObject }.orEmpty()) {
            val entity = entity(level, entry)
            val at = entry.getAsJsonArray("at").map { it.asDouble }
            entity.snapTo(at[0], at[1], at[2])
            if (entry["sleeping"]?.asBoolean == true) (entity as Villager).startSleeping(pos(entry.getAsJsonArray("home")))
            level.addFreshEntity(entity)
            made += entry to entity
        }
        family(made)
        return BlockPos(corners.minOf { it.x } - 1, corners.minOf { it.y } - 1, corners.minOf { it.z } - 1) to
            BlockPos(corners.maxOf { it.x } + 1, corners.maxOf { it.y } + 1, corners.maxOf { it.z } + 1)
    }

    private fun entity(level: ServerLevel, entry: JsonObject): Entity {
        val items = entry.getAsJsonArray("items")?.map { stack(level, it.asJsonObject) }.orEmpty()
        val entity = when (val type = entry["type"].asString) {
            "minecraft:villager" -> villager(level, HostVillager(level), entry, items)
            "mca:male_villager", "mca:female_villager" -> {
                @Suppress("UNCHECKED_CAST")
                val mca = HostMcaVillager(BuiltInRegistries.ENTITY_TYPE.named(type) as EntityType<VillagerEntityMCA>, level)
                villager(level, mca, entry, items).apply { entry["mood"]?.let { villagerBrain.moodValue = it.asInt } }
            }
            "minecraft:allay" -> HostAllay(level).apply { items.forEach(inventory::addItem) }
            "minecraft:cow" -> HostCow(level)
            "minecraft:pig" -> HostPig(level)
            "minecraft:chicken" -> HostChicken(level)
            "minecraft:sheep" -> HostSheep(level).apply { entry["color"]?.let { color = DyeColor.valueOf(it.asString.uppercase()) } }
            "minecraft:player" -> {
                val name = entry["name"].asString
                val profile = GameProfile(UUID.nameUUIDFromBytes(name.toByteArray()), name)
                val server = level.server
                if (server.singleplayerProfile == null) server.singleplayerProfile = profile
                ServerPlayer(server, level, profile).also(server.playerList::addPlayer)
            }
            else -> BuiltInRegistries.ENTITY_TYPE.named(type).create(level, EntitySpawnReason.TRIGGERED)!!
        }
        entry["age"]?.let { (entity as AgeableMob).age = it.asInt }
        entry["health"]?.let { (entity as LivingEntity).health = it.asFloat }
        return entity
    }

    /** [villager] with its profession (its brain made anew for it, as the game does), level, name, job site, items, home and food. */
    private fun <V : Villager> villager(level: ServerLevel, villager: V, entry: JsonObject, items: List<ItemStack>): V = villager.apply {
        entry["profession"]?.let {
            val profession = BuiltInRegistries.VILLAGER_PROFESSION.wrapAsHolder(BuiltInRegistries.VILLAGER_PROFESSION.named(it.asString))
            villagerData = villagerData.withProfession(profession)
            refreshBrain(level)
        }
        entry["level"]?.let { villagerData = villagerData.withLevel(it.asInt) }
        entry["name"]?.let { customName = Component.literal(it.asString) }
        entry.getAsJsonArray("job_site")?.let {
            // The villager holds the site's ticket and remembers it.
            level.poiManager.take({ true }, { _, at -> at == pos(it) }, pos(it), 0)
            brain.setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(level.dimension(), pos(it)))
        }
        items.forEach(inventory::addItem)
        entry.getAsJsonArray("home")?.let {
            // The villager holds the bed's ticket and remembers it.
            level.poiManager.take({ true }, { _, at -> at == pos(it) }, pos(it), 0)
            brain.setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), pos(it)))
        }
        entry["food"]?.let { (this as Fed).food = it.asInt }
        // Read as the game reads a saved villager: what it wears, each in its slot, and its traits.
        load(Saved(JsonObject().apply {
            add("equipment", JsonObject().apply {
                for (worn in entry.getAsJsonArray("wears")?.map { stack(level, it.asJsonObject) }.orEmpty()) {
                    add(getEquipmentSlotForItem(worn).name.lowercase(), ItemStack.OPTIONAL_CODEC.encode(worn).orThrow)
                }
            })
            entry["traits"]?.let { add("traits", it) }
        }))
    }

    /** The file's MCA villagers live in one village; each marries its `spouse` and knows its `parents`, villagers of the file by name. */
    private fun family(made: List<Pair<JsonObject, Entity>>) {
        val village = HostVillage()
        val named = made.map { it.second }.filterIsInstance<Villager>().associateBy { it.customName?.string }
        fun named(name: JsonElement) = named[name.asString] ?: throw IllegalArgumentException("No villager named $name")
        for ((entry, villager) in made) {
            if (villager !is VillagerEntityMCA) continue
            villager.residency.setHomeVillage(village)
            entry["spouse"]?.let(::named)?.let { spouse ->
                villager.relationships.marry(spouse.uuid)
                (spouse as? VillagerEntityMCA)?.relationships?.marry(villager.uuid)
            }
            entry.getAsJsonArray("parents")?.map { named(it).uuid }?.let { villager.relationships.familyEntry = FamilyTreeNode(it.getOrNull(0), it.getOrNull(1)) }
        }
    }

    /** Saved data: each value read from JSON by its codec. */
    private class Saved(private val json: JsonObject) : ValueInput {
        override fun <T> read(key: String, codec: Codec<T>): Optional<T> = Optional.ofNullable(json[key]).flatMap { codec.decode(it).result() }
    }

    private fun <T> Registry<T>.named(id: String): T =
        getOptional(Identifier.parse(id)).orElseThrow { IllegalArgumentException("No $id in ${key().identifier()}") }

    private fun pos(at: JsonArray) = BlockPos(at[0].asInt, at[1].asInt, at[2].asInt)

    private fun stack(level: ServerLevel, entry: JsonObject) = ItemStack(BuiltInRegistries.ITEM.named(entry["item"].asString), entry["count"]?.asInt ?: 1).apply {
        entry["potion"]?.let { set(DataComponents.POTION_CONTENTS, PotionContents(BuiltInRegistries.POTION.wrapAsHolder(BuiltInRegistries.POTION.named(it.asString)))) }
        entry.getAsJsonObject("enchantments")?.let { enchantments ->
            val registry = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
            EnchantmentHelper.setEnchantments(this, ItemEnchantments(enchantments.entrySet().associate { (id, at) -> registry.wrapAsHolder(registry.named(id)) to at.asInt }))
        }
    }

    private fun state(entry: JsonObject): BlockState {
        var state = BuiltInRegistries.BLOCK.named(entry["block"].asString).defaultBlockState()
        for ((name, value) in entry.getAsJsonObject("properties")?.entrySet().orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            val property = (state.block.stateDefinition.getProperty(name) ?: error("${entry["block"]} has no property $name")) as Property<Comparable<Any>>
            state = state.setValue(property, property.getValue(value.asString).orElseThrow())
        }
        return state
    }
}
