package dev.garnorio.vaw.example

import dev.garnorio.vaw.AllayHooks
import dev.garnorio.vaw.VillagerHooks
import dev.garnorio.vaw.afterwork.AfterWorkHooks
import dev.garnorio.vaw.brain.FarmerHooks
import dev.garnorio.vaw.more.profession.MoreProfessions
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.attribute.EnvironmentAttributes
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.animal.allay.Allay
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level

/**
 * What the mods' mixins inject into the villager's and the allay's methods, per place and in the
 * mixins' order (the mods' order, then each config's). Mixins are not applied, so the host's
 * villagers and allays run these where the game would.
 */
object Injected {
    /** HEAD of `Villager.customServerAiStep`. */
    val villagerStepHead: List<(Villager, ServerLevel) -> Unit> = listOf(
        VillagerHooks::beforeServerAiStep, // vaw: VillagerServerAiStepMixin
    )

    /** TAIL of `Villager.customServerAiStep`. */
    val villagerStepTail: List<(Villager, ServerLevel) -> Unit> = listOf(
        VillagerHooks::onServerAiStep, // vaw: VillagerServerAiStepMixin
        AfterWorkHooks::onServerAiStep, // vaw_after_work: VillagerEveningMixin
        MoreProfessions::onServerAiStep, // vaw_more: VillagerMoreMixin
    )

    /** TAIL of `Villager.tick`. */
    val villagerTickTail: List<(Villager) -> Unit> = listOf(
        AfterWorkHooks::afterTick, // vaw_after_work: VillagerEveningMixin
    )

    /** HEAD of `Villager.wantsToPickUp`, cancelling with false when one says so. */
    val villagerPicksUpNothing: List<(Villager) -> Boolean> = listOf(
        FarmerHooks::picksUpNothing, // vaw: FarmerPickupMixin
    )

    /** TAIL of `Allay.customServerAiStep`. */
    val allayStepTail: List<(Allay, ServerLevel) -> Unit> = listOf(
        AllayHooks::onServerAiStep, // vaw: AllayServerAiStepMixin
    )

    /** HEAD of `Allay.wantsToPickUp`, cancelling with false when one says so. */
    val allayPicksUpNothing: List<(Allay) -> Boolean> = listOf(
        AllayHooks::isHauler, // vaw: AllayPickupMixin
    )
}

/** A villager as the game runs it with the mods' mixins in. */
class HostVillager(level: Level) : Villager(EntityType.VILLAGER, level) {
    override fun customServerAiStep(level: ServerLevel) {
        Injected.villagerStepHead.forEach { it(this, level) }
        // The brain follows the villagers' schedule: what to do at this time of day.
        brain.setActiveActivity(level.environmentAttributes().getValue(EnvironmentAttributes.VILLAGER_ACTIVITY, position()))
        super.customServerAiStep(level)
        Injected.villagerStepTail.forEach { it(this, level) }
    }

    override fun tick() {
        super.tick()
        Injected.villagerTickTail.forEach { it(this) }
    }

    override fun wantsToPickUp(level: ServerLevel, stack: ItemStack): Boolean =
        Injected.villagerPicksUpNothing.none { it(this) } && super.wantsToPickUp(level, stack)
}

/** An allay as the game runs it with the mods' mixins in. */
class HostAllay(level: Level) : Allay(EntityType.ALLAY, level) {
    override fun customServerAiStep(level: ServerLevel) {
        super.customServerAiStep(level)
        Injected.allayStepTail.forEach { it(this, level) }
    }

    override fun wantsToPickUp(level: ServerLevel, stack: ItemStack): Boolean =
        Injected.allayPicksUpNothing.none { it(this) } && super.wantsToPickUp(level, stack)
}
