package dev.garnorio.vaw.mca

import com.mojang.authlib.GameProfile
import net.conczin.mca.entity.VillagerEntityMCA
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.SimpleContainer
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.npc.villager.VillagerProfession
import net.minecraft.world.item.ItemStack
import java.nio.file.Files
import java.util.UUID

/** Small MCA worlds on the stand-ins; the MCA part is started once, as Fabric would start it. */
internal object McaWorld {
    init {
        val config = Files.createTempDirectory("vaw-mca-config")
        // Not the default spread, so the tests see that the file is read.
        Files.writeString(config.resolve(McaConfig.FILE_NAME), """{ "moodProductivity": 0.6 }""")
        FabricLoader.getInstance().configDir = config
        VillagersAtWorkMca.onInitialize()
    }

    fun level(): ServerLevel = ServerLevel(MinecraftServer())

    fun villager(level: ServerLevel, profession: VillagerProfession? = null): VillagerEntityMCA =
        VillagerEntityMCA(EntityType.VILLAGER, level).also { villager ->
            profession?.let {
                villager.villagerData = villager.villagerData.withProfession(BuiltInRegistries.VILLAGER_PROFESSION.wrapAsHolder(it))
            }
            villager.setPos(0.5, 0.0, 0.5)
            level.addFreshEntity(villager)
        }

    fun player(level: ServerLevel): ServerPlayer =
        ServerPlayer(level.server, level, GameProfile(UUID.randomUUID(), "player")).also { level.addFreshEntity(it) }

    fun container(vararg stacks: ItemStack): SimpleContainer =
        SimpleContainer(8).apply { stacks.forEach { addItem(it) } }

    fun SimpleContainer.stacks(): List<Pair<Any, Int>> = items.filterNot { it.isEmpty }.map { it.item to it.count }

    fun BlockPos.reaches(villager: VillagerEntityMCA) = villager.blockPosition().distManhattan(this) <= 1
}
