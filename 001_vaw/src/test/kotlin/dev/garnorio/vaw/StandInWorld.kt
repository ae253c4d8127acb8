package dev.garnorio.vaw

import com.google.common.collect.ImmutableSet
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.authlib.GameProfile
import com.mojang.serialization.JsonOps
import dev.garnorio.vaw.addon.AddOns
import dev.garnorio.vaw.addon.PantryRule
import dev.garnorio.vaw.advancement.VillageAdvancements
import dev.garnorio.vaw.brain.FarmerHooks
import dev.garnorio.vaw.brain.Job
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.world.Butchery
import dev.garnorio.vaw.world.ContainerUse
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import java.lang.instrument.ClassFileTransformer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.ProtectionDomain
import java.util.UUID
import java.util.function.Predicate
import net.bytebuddy.agent.ByteBuddyAgent
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.resource.conditions.v1.ResourceCondition
import net.fabricmc.fabric.api.resource.v1.ResourceLoader
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.minecraft.advancements.AdvancementHolder
import net.minecraft.core.BlockPos
import net.minecraft.core.GlobalPos
import net.minecraft.core.Holder
import net.minecraft.core.Registry
import net.minecraft.core.component.DataComponents
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.server.packs.PackType
import net.minecraft.server.packs.resources.PreparableReloadListener
import net.minecraft.server.packs.resources.Resource
import net.minecraft.server.packs.resources.ResourceManager
import net.minecraft.sounds.SoundSource
import net.minecraft.tags.TagLoader
import net.minecraft.world.Container
import net.minecraft.world.entity.AgeableMob
import net.minecraft.world.entity.ContainerUser
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.EntityDimensions
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.Shearable
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.village.poi.PoiType
import net.minecraft.world.entity.ai.village.poi.PoiTypes
import net.minecraft.world.entity.animal.Animal
import net.minecraft.world.entity.animal.allay.Allay
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.npc.villager.VillagerProfession
import net.minecraft.world.entity.schedule.Activity
import net.minecraft.world.food.FoodProperties
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.DyeColor
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.alchemy.Potions
import net.minecraft.world.item.crafting.RecipeType
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.BaseEntityBlock
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.ChestBlock
import net.minecraft.world.level.block.ComposterBlock
import net.minecraft.world.level.block.CropBlock
import net.minecraft.world.level.block.FarmlandBlock
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity
import net.minecraft.world.level.block.entity.BarrelBlockEntity
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity
import net.minecraft.world.level.block.entity.ContainerOpenersCounter
import net.minecraft.world.level.block.entity.ShelfBlockEntity
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.material.Fluids
import org.junit.platform.launcher.LauncherSession
import org.junit.platform.launcher.LauncherSessionListener
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodNode

/**
 * A small world on the stand-ins, for tests: the core started as the loader starts it, its data
 * bound as a reload binds it, one server with one level and a single-player owner, and villagers
 * whose server AI step runs the core's hooks where its mixins inject them.
 *
 * Making a world stops the one made before it (SERVER_STOPPED), so no state crosses tests.
 */
class StandInWorld {
    val server = MinecraftServer()
    val level: ServerLevel = HookedLevel(server)
    /** The single-player owner, who receives the village advancements. */
    val owner: ServerPlayer

    init {
        boot
        current?.let { ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(it) }
        current = server
        CoreConfig.load(Started.configDir)
        val profile = GameProfile(UUID.randomUUID(), "owner")
        server.singleplayerProfile = profile
        owner = ServerPlayer(server, level, profile).also { server.playerList.addPlayer(it) }
        VillageAdvancements.loadForTesting = true
        server.reloadResources()
        level.dayTime = WORK_START
    }

    /** Puts [block] (or [state]) at [pos]; a workstation becomes a point of interest, as the game records it. */
    fun place(pos: BlockPos, block: Block, state: BlockState = block.defaultBlockState()): BlockState {
        level.setBlockAndUpdate(pos, state)
        PoiTypes.forState(state).ifPresent { level.poiManager.add(pos, it) }
        return state
    }

    fun place(pos: BlockPos, id: String): BlockState = place(pos, block(id))

    /** The container at [pos] (a shelf, barrel, furnace ...), filled with [items]. */
    fun fill(pos: BlockPos, vararg items: ItemStack): Container {
        val container = level.getBlockEntity(pos) as Container
        items.forEachIndexed { slot, stack -> container.setItem(slot, stack) }
        return container
    }

    /**
     * A grown villager at [pos] with [profession] (an id such as "farmer" or "ns:cook"); with a [site] it
     * has taken that job site's ticket and remembers it, as a villager that found its workstation.
     */
    fun villager(pos: BlockPos, profession: String = "none", site: BlockPos? = null): Villager {
        val villager = WorkingVillager(level)
        val job = BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(ResourceKey.create(Registries.VILLAGER_PROFESSION, Identifier.parse(profession)))
        villager.villagerData = villager.villagerData.withProfession(job)
        site?.let {
            level.poiManager.take({ true }, { _, at -> at == it }, it, 0)
            villager.brain.setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(level.dimension(), it))
        }
        return spawn(villager, pos)
    }

    fun allay(pos: BlockPos): Allay = spawn(HaulingAllay(level), pos)

    fun <T : Entity> spawn(entity: T, pos: BlockPos): T {
        entity.snapTo(pos.x + 0.5, pos.y.toDouble(), pos.z + 0.5)
        level.addFreshEntity(entity)
        return entity
    }

    /** Runs [ticks] server ticks: the clock advances and every entity takes its step. */
    fun tick(ticks: Int = 1) = repeat(ticks) { server.tickServer() }

    /** Whether the owner has [path] (e.g. "farming/field_hand") of the village advancements. */
    fun hasAdvancement(path: String): Boolean {
        val advancement = server.advancements.get(Identifier.fromNamespaceAndPath("vaw", path)) ?: return false
        return owner.advancements.getOrStartProgress(advancement).isDone
    }

    /** An adult animal of [species] (an id path such as "sheep") at [pos]. */
    fun animal(species: String, pos: BlockPos): Animal =
        spawn(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace(species)).create(level, null) as Animal, pos)

    /** Livestock that breeds its own kind. */
    private open class Livestock(type: EntityType<out Animal>, level: Level) : Animal(type, level) {
        override fun getBreedOffspring(level: ServerLevel, partner: AgeableMob): AgeableMob? = type.create(level, null) as AgeableMob?

        /** With the hook HarvestLootMixin injects at its head. */
        override fun dropFromLootTable(level: ServerLevel, source: DamageSource, playerKilled: Boolean) {
            if (!Butchery.takeDropsDirectly(this, level, source, playerKilled)) super.dropFromLootTable(level, source, playerKilled)
        }

        /** With the hook HarvestDropMixin injects at its head. */
        override fun spawnAtLocation(level: ServerLevel, stack: ItemStack): ItemEntity? =
            if (Butchery.takeDropDirectly(this, stack)) null else super.spawnAtLocation(level, stack)
    }

    /** A sheep: shorn, its white wool drops where it stands and it stays bare. */
    private class Sheep(type: EntityType<out Animal>, level: Level) : Livestock(type, level), Shearable {
        private var shorn = false

        override fun shear(level: ServerLevel, source: SoundSource, tool: ItemStack) {
            shorn = true
            spawnAtLocation(level, stack("white_wool"))
        }

        override fun readyForShearing(): Boolean = !shorn && !isBaby
    }

    /** The level, with the hook ShearingSpawnMixin injects at the head of ServerLevel.addFreshEntity. */
    private class HookedLevel(server: MinecraftServer) : ServerLevel(server) {
        override fun addFreshEntity(entity: Entity): Boolean = !Butchery.takeShearingDrop(entity) && super.addFreshEntity(entity)
    }

    /**
     * A villager with the hooks of VillagerServerAiStepMixin (head and tail of customServerAiStep)
     * and FarmerPickupMixin (head of wantsToPickUp). The stand-in brain keeps no schedule, so the
     * step sets the activity the vanilla villager schedule gives the time of day.
     */
    private class WorkingVillager(level: ServerLevel) : Villager(EntityType.VILLAGER, level) {
        override fun customServerAiStep(level: ServerLevel) {
            VillagerHooks.beforeServerAiStep(this, level)
            brain.setActiveActivity(scheduled(level.dayTime % DAY))
            super.customServerAiStep(level)
            VillagerHooks.onServerAiStep(this, level)
        }

        override fun wantsToPickUp(level: ServerLevel, stack: ItemStack): Boolean =
            !FarmerHooks.picksUpNothing(this) && super.wantsToPickUp(level, stack)
    }

    /** An allay with the hook AllayServerAiStepMixin injects at the tail of customServerAiStep. */
    private class HaulingAllay(level: ServerLevel) : Allay(EntityType.ALLAY, level) {
        override fun customServerAiStep(level: ServerLevel) {
            super.customServerAiStep(level)
            AllayHooks.onServerAiStep(this, level)
        }
    }

    /** A furnace, smoker or blast furnace: the stand-in's furnace as a block entity of its own type. */
    class Furnace(pos: BlockPos, state: BlockState) : AbstractFurnaceBlockEntity(FURNACE, pos, state, RecipeType.SMELTING)

    /** A block that keeps a block entity made by [make]. */
    private class WithEntity(properties: BlockBehaviour.Properties, private val make: (BlockPos, BlockState) -> BlockEntity) :
        BaseEntityBlock(properties) {
        override fun newBlockEntity(pos: BlockPos, state: BlockState): BlockEntity = make(pos, state)
    }

    companion object {
        /** Day time at which a shift is under way. */
        const val WORK_START = 2000L
        const val DAY = 24000L

        private val FURNACE = BlockEntityType({ pos, state -> Furnace(pos, state) }, setOf())

        /** The vanilla blocks the data and the tests name that the stand-ins leave out, by id path. */
        private val BLOCKS: Map<String, (BlockBehaviour.Properties) -> Block> = mapOf(
            "stone" to ::Block, "dirt" to ::Block, "farmland" to ::FarmlandBlock, "wheat" to ::CropBlock,
            "chest" to ::ChestBlock, "oak_shelf" to { p -> WithEntity(p, ::ShelfBlockEntity) },
            "composter" to ::ComposterBlock, "barrel" to { p -> WithEntity(p, ::BarrelBlockEntity) },
            "smoker" to { p -> WithEntity(p, ::Furnace) }, "blast_furnace" to { p -> WithEntity(p, ::Furnace) },
            "brewing_stand" to { p -> WithEntity(p, ::BrewingStandBlockEntity) }, "loom" to ::Block,
            "cartography_table" to ::Block, "smithing_table" to ::Block, "fletching_table" to ::Block,
            "cauldron" to ::Block, "grindstone" to ::Block, "oak_stairs" to ::Block,
        )

        /** Each vanilla profession's job site block. */
        private val SITES = mapOf(
            "farmer" to "composter", "fisherman" to "barrel", "shepherd" to "loom", "butcher" to "smoker",
            "armorer" to "blast_furnace", "cleric" to "brewing_stand", "librarian" to "lectern",
            "cartographer" to "cartography_table", "toolsmith" to "smithing_table", "fletcher" to "fletching_table",
            "leatherworker" to "cauldron", "weaponsmith" to "grindstone",
        )

        /** The vanilla items the data and the tests name that the stand-ins leave out; a seed places its crop. */
        private val ITEMS = listOf(
            "iron_hoe", "wooden_hoe", "iron_ingot", "white_wool",
            "leather", "feather", "rotten_flesh", "coal", "lead",
            "sugar_cane", "blaze_powder", "raw_iron", "iron_helmet", "iron_sword", "bow", "arrow", "flint",
            "leather_helmet", "bamboo", "copper_chest",
        )

        private val MEATS = listOf("mutton", "beef", "porkchop", "chicken", "cooked_mutton", "cooked_beef")

        private var current: MinecraftServer? = null

        private val addOns = HashMap<String, Block>()

        /**
         * The job site block of the add-on profession vaw_test:[path], registered once as an add-on
         * registers one: the game's block, job site and profession, then its [job] (and [pantry]) with the core.
         */
        fun addOn(path: String, job: Job, pantry: PantryRule? = null): Block = addOns.getOrPut(path) {
            val id = Identifier.fromNamespaceAndPath("vaw_test", path)
            val site = Registry.register(BuiltInRegistries.BLOCK, id, Block(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, id))))
            val poi = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, id)
            PoiTypes.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, poi, setOf(site.defaultBlockState()), 1, 1)
            val held = Predicate<Holder<PoiType>> { it.`is`(poi) }
            Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, id,
                VillagerProfession(Component.translatable(path), held, held, ImmutableSet.of(), ImmutableSet.of(), null, Int2ObjectOpenHashMap()))
            AddOns.register(id.toString(), job, pantry)
            site
        }

        fun block(id: String): Block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id))

        fun item(id: String): Item = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(id))

        fun stack(id: String, count: Int = 1) = ItemStack(item(id), count)

        /** The vanilla villager schedule: idle, work from 2000, meet from 9000, idle from 11000, rest from 12000. */
        fun scheduled(time: Long): Activity = when {
            time < 10 -> Activity.REST
            time < 2000 -> Activity.IDLE
            time < 9000 -> Activity.WORK
            time < 11000 -> Activity.MEET
            time < 12000 -> Activity.IDLE
            else -> Activity.REST
        }

        /** Once per JVM: the registries filled, then the core started as the loader would ([Started]). */
        private val boot: Unit by lazy {
            // Blocks first, so the stand-in items of these blocks are block items.
            for ((id, make) in BLOCKS) register(BuiltInRegistries.BLOCK, id) { make(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, it))) }
            listOf(Blocks.AIR, Items.AIR, EntityType.VILLAGER, VillagerProfession.NONE, Potions.WATER, Fluids.WATER)
            register(BuiltInRegistries.ITEM, "wheat_seeds") { BlockItem(block("wheat"), props(it)) }
            for (id in ITEMS) register(BuiltInRegistries.ITEM, id) { Item(props(it)) }
            for (id in MEATS) register(BuiltInRegistries.ITEM, id) { Item(props(it).component(DataComponents.FOOD, FoodProperties(3, 1.8f, false))) }
            for (species in listOf("cow", "pig", "chicken")) register(BuiltInRegistries.ENTITY_TYPE, species) { EntityType<Livestock>(it, { type, level -> Livestock(type, level) }, EntityDimensions.scalable(0.9f, 1.4f)) }
            register(BuiltInRegistries.ENTITY_TYPE, "sheep") { EntityType<Sheep>(it, { type, level -> Sheep(type, level) }, EntityDimensions.scalable(0.9f, 1.3f)) }
            register(BuiltInRegistries.ITEM, "red_dye") { Item(props(it).component(DataComponents.DYE, DyeColor.RED)) }
            for ((job, site) in SITES) {
                val key = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, Identifier.withDefaultNamespace(job))
                PoiTypes.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, key, block(site).stateDefinition.possibleStates.toSet(), 1, 1)
            }

            Started.configDir
            Unit
        }

        private fun props(id: Identifier) = Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))

        private fun <T> register(registry: Registry<T>, path: String, make: (Identifier) -> T) {
            val id = Identifier.withDefaultNamespace(path)
            if (!registry.containsKey(id)) Registry.register(registry, id, make(id))
        }
    }
}

/**
 * Applies the accessor mixins of every mod on the test class path before any test class loads, as
 * the loader would: each target class gets the accessor interface, and each accessor or invoker
 * method reads or writes the named field or calls the named method. Inject mixins are not applied;
 * the stand-in world calls their hooks (see [StandInWorld]).
 */
class AccessorMixins : LauncherSessionListener {
    override fun launcherSessionOpened(session: LauncherSession) {
        val loader = AccessorMixins::class.java.classLoader
        val byTarget = HashMap<String, MutableList<ClassNode>>()
        for (mod in loader.getResources("fabric.mod.json")) {
            val configs = JsonParser.parseString(mod.readText()).asJsonObject.getAsJsonArray("mixins") ?: continue
            for (config in configs) {
                val name = if (config.isJsonObject) config.asJsonObject.get("config").asString else config.asString
                val json = JsonParser.parseString(loader.getResource(name)!!.readText()).asJsonObject
                val mixins = listOf("mixins", "client", "server").flatMap { json.getAsJsonArray(it)?.toList().orEmpty() }
                for (mixin in mixins) {
                    val node = ClassNode()
                    val file = (json.get("package").asString + "." + mixin.asString).replace('.', '/') + ".class"
                    ClassReader(loader.getResourceAsStream(file)!!.readBytes()).accept(node, 0)
                    if (node.access and Opcodes.ACC_INTERFACE == 0) continue
                    val target = annotation(node.visibleAnnotations, node.invisibleAnnotations, MIXIN)?.let { value(it) as List<*> }
                    target?.forEach { byTarget.getOrPut((it as Type).internalName) { ArrayList() } += node }
                }
            }
        }
        ByteBuddyAgent.install().addTransformer(object : ClassFileTransformer {
            override fun transform(loader: ClassLoader?, name: String?, redefined: Class<*>?, domain: ProtectionDomain?, bytes: ByteArray): ByteArray? =
                byTarget[name]?.let { apply(bytes, it) }
        })
    }

    private fun apply(bytes: ByteArray, accessors: List<ClassNode>): ByteArray {
        val target = ClassNode()
        ClassReader(bytes).accept(target, 0)
        for (accessor in accessors) {
            target.interfaces.add(accessor.name)
            for (method in accessor.methods) {
                val invoker = annotation(method.visibleAnnotations, method.invisibleAnnotations, INVOKER)
                val named = value(invoker ?: annotation(method.visibleAnnotations, method.invisibleAnnotations, ACCESSOR) ?: continue) as String
                val args = Type.getArgumentTypes(method.desc)
                val result = Type.getReturnType(method.desc)
                val impl = MethodNode(Opcodes.ACC_PUBLIC, method.name, method.desc, null, null)
                impl.visitVarInsn(Opcodes.ALOAD, 0)
                var slot = 1
                for (arg in args) impl.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot).also { slot += arg.size }
                when {
                    invoker != null -> impl.visitMethodInsn(Opcodes.INVOKEVIRTUAL, target.name, named, method.desc, false)
                    args.isEmpty() -> impl.visitFieldInsn(Opcodes.GETFIELD, target.name, named, result.descriptor)
                    else -> impl.visitFieldInsn(Opcodes.PUTFIELD, target.name, named, args[0].descriptor)
                }
                impl.visitInsn(result.getOpcode(Opcodes.IRETURN))
                impl.visitMaxs(0, 0)
                target.methods.add(impl)
            }
        }
        return ClassWriter(ClassWriter.COMPUTE_MAXS).also { target.accept(it) }.toByteArray()
    }

    private fun annotation(visible: List<AnnotationNode>?, invisible: List<AnnotationNode>?, desc: String): AnnotationNode? =
        (visible.orEmpty() + invisible.orEmpty()).firstOrNull { it.desc == desc }

    private fun value(annotation: AnnotationNode): Any? = annotation.values?.chunked(2)?.firstOrNull { it[0] == "value" }?.get(1)

    private companion object {
        const val MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;"
        const val ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;"
        const val INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;"
    }
}
