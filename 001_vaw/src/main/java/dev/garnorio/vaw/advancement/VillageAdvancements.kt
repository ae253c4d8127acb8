package dev.garnorio.vaw.advancement

import com.mojang.serialization.Codec
import com.mojang.serialization.MapCodec
import com.mojang.serialization.codecs.RecordCodecBuilder

import dev.garnorio.vaw.api.Advancements
import dev.garnorio.vaw.binding.BindingService
import dev.garnorio.vaw.brain.Haulers
import dev.garnorio.vaw.logic.binding.Binding
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.world.toPos

import java.util.UUID

import net.fabricmc.api.EnvType
import net.fabricmc.fabric.api.resource.conditions.v1.ResourceCondition
import net.fabricmc.fabric.api.resource.conditions.v1.ResourceConditionType
import net.fabricmc.fabric.api.resource.conditions.v1.ResourceConditions
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier
import net.minecraft.resources.RegistryOps
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.npc.villager.VillagerProfession
import net.minecraft.world.level.gamerules.GameRules
import net.minecraft.world.phys.AABB

/** Grants village advancements to the world's owner and announces them in chat. */
object VillageAdvancements : Advancements {
    /** The single criterion every village advancement is granted through. */
    private const val CRITERION = "done"

    /** Search radius around a block when looking for the villager working it. */
    private const val WORKER_RANGE = 48.0

    /** Lets tests load the single-player resources outside a client. */
    @Volatile
    var loadForTesting = false

    /** Lets tests pick the player who receives the advancements. */
    @Volatile
    var ownerForTesting: UUID? = null

    /** Collects the broadcast advancement lines for tests. */
    @Volatile
    var linesForTesting: MutableList<Component>? = null

    /** Registers the resource conditions. */
    fun init() {
        ResourceConditions.register(SinglePlayer.TYPE)
        ResourceConditions.register(ProfessionsDriven.TYPE)
    }

    fun open(level: ServerLevel, advancement: VillageAdvancement): Boolean {
        val server = level.server
        // False when there is no owner online or the advancement is not loaded, so callers can
        // skip the work.
        val owner = owner(server) ?: return false
        val holder = server.advancements.get(advancement.id) ?: return false

        return !owner.advancements.getOrStartProgress(holder).isDone
    }

    /**
     * Grants the owner [advancement], naming [actor] and [other] in the announced line.
     */
    fun award(
        level: ServerLevel,
        advancement: VillageAdvancement,
        actor: Villager? = null,
        other: () -> Villager? = { null },
    ) = award(level, advancement.id, actor, other)

    /**
     * Grants the owner an advancement, using the villagers only for its displayed line.
     *
     * [other] finds another worker for advancements that name two and is only called once the
     * advancement has not been granted yet.
     */
    override fun award(
        level: ServerLevel,
        advancement: Identifier,
        actor: Villager?,
        other: () -> Villager?,
    ) {
        val server = level.server
        val owner = owner(server) ?: return
        val holder = server.advancements.get(advancement) ?: return

        // Checked before calling other, so the lookup for a second worker never runs and nothing
        // is announced again once the advancement is done.
        if (owner.advancements.getOrStartProgress(holder).isDone) return

        // Called exactly once, so actor and the second villager stay the same between the name
        // check and the line.
        val other = other()
        // The line is only broadcast when at least one named villager takes part and the game rule
        // allows advancement messages; the grant below happens either way.
        if (
            listOfNotNull(actor, other).any { it.hasCustomName() } &&
            level.gameRules.get(GameRules.SHOW_ADVANCEMENT_MESSAGES)
        ) {
            // Slashes in the path become dots, e.g. vaw:village/first_trade gives
            // "advancements.vaw.village.first_trade.line".
            val key =
                "advancements.${advancement.namespace}." +
                    "${advancement.path.replace('/', '.')}.line"
            val line = Component.translatable(key, describe(actor), describe(other))

            server.playerList.broadcastSystemMessage(line, false)

            linesForTesting?.add(line)
        }

        // Granting the single criterion completes the advancement.
        owner.advancements.award(holder, CRITERION)
    }

    /**
     * The nearest villager in range whose job site, shelf, stand or chests are at [pos].
     */
    override fun workerAt(level: ServerLevel, pos: BlockPos): Villager? {
        val target = pos.toPos()
        val area = AABB(pos).inflate(WORKER_RANGE)

        return level
            .getEntitiesOfClass(Villager::class.java, area) { villager ->
                BindingService.jobSite(villager, level) == pos ||
                    (BindingService.current(villager) as? Binding.Bound)?.let {
                        it.shelf == target || it.stand == target || it.chests.any { chest -> chest.pos == target }
                    } ?: false
            }
            .minByOrNull { it.distanceToSqr(pos.x + 0.5, pos.y + 0.5, pos.z + 0.5) }
    }

    /** The player receiving the advancements: the test owner when online, else the single-player host. */
    private fun owner(server: MinecraftServer): ServerPlayer? {
        // A test owner who is offline falls through to the single-player host; on a dedicated
        // server there is no host, so this yields null.
        ownerForTesting?.let { owner ->
            server.playerList.getPlayer(owner)?.let { return it }
        }

        return server.singleplayerProfile?.let { server.playerList.getPlayer(it.id) }
    }

    /** Names a villager with its job when it has a custom name, otherwise describes it by its job alone. */
    private fun describe(villager: Villager?): Component {
        if (villager == null) return Component.translatable("advancements.vaw.villager.someone")

        val job = job(villager)
        if (villager.hasCustomName()) {
            return Component.translatable(
                "advancements.vaw.villager.named",
                villager.name,
                Component.translatableWithFallback("advancements.vaw.job.$job", words(job)),
            )
        }

        // The fallback uses the last dotted part with underscores as spaces, e.g.
        // "minecraft.toolsmith" gives "a toolsmith".
        return Component.translatableWithFallback("advancements.vaw.a.$job", "a ${words(job)}")
    }

    /** The profession a villager pursues, with children kept apart from working adults. */
    private fun job(villager: Villager): String {
        // Checked first so a baby is always called a child, whatever its profession data holds.
        if (villager.isBaby) return "child"

        val key = villager.villagerData.profession()
        if (key.`is`(VillagerProfession.NONE) || key.`is`(VillagerProfession.NITWIT)) {
            // Jobless villagers and nitwits are told apart only by whether they haul.
            return if (Haulers.hauls(villager)) "hauler" else "villager"
        }

        // A profession with no registry key is named as a plain villager; otherwise e.g.
        // minecraft:toolsmith gives "minecraft.toolsmith".
        return key.unwrapKey().orElse(null)?.identifier()?.let { "${it.namespace}.${it.path}" }
            ?: "villager"
    }

    /** A profession identifier as spaced words for a fallback message. */
    private fun words(value: String): String = value.substringAfterLast('.').replace('_', ' ')

    /** Loads a resource only on the client, or when tests ask for it. */
    object SinglePlayer : ResourceCondition {
        /** The [ResourceCondition] type registered in [init]. */
        val TYPE =
            ResourceConditionType.create(
                Identifier.fromNamespaceAndPath("vaw", "single_player"),
                MapCodec.unit(SinglePlayer),
            )

        override fun getType(): ResourceConditionType<*> = TYPE

        // On a dedicated server this fails unless tests set loadForTesting.
        override fun test(registryInfo: RegistryOps.RegistryInfoLookup?): Boolean =
            loadForTesting || FabricLoader.getInstance().environmentType == EnvType.CLIENT
    }

    /** Loads a resource only when every listed profession id is known. */
    data class ProfessionsDriven(val professions: List<String>) : ResourceCondition {
        override fun getType(): ResourceConditionType<*> = TYPE

        /**
         * An empty list passes, so the resource always loads.
         */
        override fun test(registryInfo: RegistryOps.RegistryInfoLookup?) =
            professions.all { Profession.fromId(it) != null }

        companion object {
            /** Reads the profession ids as plain strings. */
            val TYPE =
                ResourceConditionType.create(
                    Identifier.fromNamespaceAndPath("vaw", "professions_driven"),
                    RecordCodecBuilder.mapCodec { instance ->
                        instance
                            .group(
                                Codec.STRING
                                    .listOf()
                                    .fieldOf("professions")
                                    .forGetter(ProfessionsDriven::professions)
                            )
                            .apply(instance, ::ProfessionsDriven)
                    },
                )
        }
    }
}
