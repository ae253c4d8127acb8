package dev.garnorio.vaw.example

import dev.garnorio.vaw.AllayHooks
import dev.garnorio.vaw.VillagerHooks
import dev.garnorio.vaw.afterwork.AfterWorkHooks
import dev.garnorio.vaw.brain.FarmerHooks
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.mca.GuardBrains
import dev.garnorio.vaw.more.profession.MoreProfessions
import net.conczin.mca.entity.VillagerEntityMCA
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.attribute.EnvironmentAttributes
import net.minecraft.world.entity.AgeableMob
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.Brain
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

    /** HEAD of `Villager.updateTrades`, cancelling when one says so. */
    val villagerUpdateTradesHead: List<(Villager, ServerLevel) -> Boolean> = listOf(
        MoreProfessions::updateTrades, // vaw_more: VillagerMoreMixin
    )

    /** RETURN of `VillagerEntityMCA.makeBrain`, with the brain made. */
    val mcaMakeBrainReturn: List<(VillagerEntityMCA, Brain<*>) -> Unit> = listOf(
        GuardBrains::install, // vaw_mca: GuardBrainMixin
    )

    /** RETURN of `VillagerEntityMCA.refreshBrain`. */
    val mcaRefreshBrainReturn: List<(VillagerEntityMCA, ServerLevel) -> Unit> = listOf(
        { villager, _ -> GuardBrains.install(villager, villager.mcaBrain) }, // vaw_mca: GuardBrainMixin
    )

    /** HEAD of `SleepInBed.checkExtraStartConditions`, cancelling with false when one says so. */
    val sleepInBedHead: List<(ServerLevel, LivingEntity) -> Boolean> = listOf(
        AfterWorkHooks::staysUp, // vaw_after_work: SleepInBedMixin
    )

    /** RETURN of `SleepInBed.checkExtraStartConditions`: a true turns false when one says so. */
    val sleepInBedReturn: List<(ServerLevel, LivingEntity) -> Boolean> = listOf(
        AfterWorkHooks::bedsideWaits, // vaw_after_work: SleepInBedMixin
    )

    /** TAIL of `SleepInBed.start`. */
    val sleepInBedStartTail: List<(LivingEntity) -> Unit> = listOf(
        AfterWorkHooks::onLieDown, // vaw_after_work: SleepInBedMixin
    )

    /** HEAD of `VillagerMakeLove.checkExtraStartConditions`, cancelling with false when one says so. */
    val makeLoveHead: List<(Villager) -> Boolean> = listOf(
        { _ -> AfterWorkHooks.breedsOnlyAtBedtime() }, // vaw_after_work: VillagerMakeLoveMixin
    )

    /** HEAD of `TradeWithVillager.checkExtraStartConditions`, cancelling with false when one says so. */
    val tradeHead: List<(Villager) -> Boolean> = listOf(
        WorkService::keepsFromTrade, // vaw: ErrandTradeMixin
        FarmerHooks::sharesNoFood, // vaw: TradeWithVillagerMixin
        AfterWorkHooks::keepsFromTrade, // vaw_after_work: EveningTradeMixin
    )

    /** TAIL of `Allay.customServerAiStep`. */
    val allayStepTail: List<(Allay, ServerLevel) -> Unit> = listOf(
        AllayHooks::onServerAiStep, // vaw: AllayServerAiStepMixin
    )

    /** HEAD of `Allay.wantsToPickUp`, cancelling with false when one says so. */
    val allayPicksUpNothing: List<(Allay) -> Boolean> = listOf(
        AllayHooks::isHauler, // vaw: AllayPickupMixin
    )

    /** A villager's server step: the head hooks, the brain on the villagers' schedule, the [step] itself, the tail hooks. */
    fun serverAiStep(villager: Villager, level: ServerLevel, step: () -> Unit) {
        villagerStepHead.forEach { it(villager, level) }
        // The brain follows the villagers' schedule: what to do at this time of day.
        villager.brain.setActiveActivity(level.environmentAttributes().getValue(EnvironmentAttributes.VILLAGER_ACTIVITY, villager.position()))
        step()
        villagerStepTail.forEach { it(villager, level) }
    }

    fun tick(villager: Villager, tick: () -> Unit) {
        tick()
        villagerTickTail.forEach { it(villager) }
    }

    fun wantsToPickUp(villager: Villager, wants: () -> Boolean): Boolean = villagerPicksUpNothing.none { it(villager) } && wants()

    fun updateTrades(villager: Villager, level: ServerLevel, update: () -> Unit) {
        if (villagerUpdateTradesHead.none { it(villager, level) }) update()
    }
}

/** A villager as the game runs it with the mods' mixins in. */
class HostVillager(level: Level) : Villager(EntityType.VILLAGER, level), Fed {
    override fun customServerAiStep(level: ServerLevel) = Injected.serverAiStep(this, level) { super.customServerAiStep(level) }

    override fun tick() = Injected.tick(this) { super.tick() }

    override fun wantsToPickUp(level: ServerLevel, stack: ItemStack) = Injected.wantsToPickUp(this) { super.wantsToPickUp(level, stack) }

    override fun updateTrades(level: ServerLevel) = Injected.updateTrades(this, level) { super.updateTrades(level) }

    override fun sleepInBed() = HostSleepInBed()

    override fun villagerMakeLove() = HostVillagerMakeLove()

    override fun tradeWithVillager() = HostTradeWithVillager()

    override var food: Int
        get() = foodLevel
        set(value) {
            foodLevel = value
        }

    override fun getBreedOffspring(level: ServerLevel, partner: AgeableMob) = HostVillager(level)
}

/** An MCA villager (`mca:male_villager`, `mca:female_villager`) as the game runs it with the mods' mixins in. */
class HostMcaVillager(type: EntityType<out VillagerEntityMCA>, level: Level) : VillagerEntityMCA(type, level), Fed {
    override fun customServerAiStep(level: ServerLevel) = Injected.serverAiStep(this, level) { super.customServerAiStep(level) }

    override fun tick() = Injected.tick(this) { super.tick() }

    override fun wantsToPickUp(level: ServerLevel, stack: ItemStack) = Injected.wantsToPickUp(this) { super.wantsToPickUp(level, stack) }

    override fun updateTrades(level: ServerLevel) = Injected.updateTrades(this, level) { super.updateTrades(level) }

    // Made while the entity is being built: the hooks see a villager of no profession yet.
    override fun makeBrain(): Brain<*> = super.makeBrain().also { brain -> Injected.mcaMakeBrainReturn.forEach { it(this, brain) } }

    override fun refreshBrain(level: ServerLevel) {
        super.refreshBrain(level)
        Injected.mcaRefreshBrainReturn.forEach { it(this, level) }
    }

    override fun sleepInBed() = HostSleepInBed()

    override fun villagerMakeLove() = HostVillagerMakeLove()

    override fun tradeWithVillager() = HostTradeWithVillager()

    override var food: Int
        get() = foodLevel
        set(value) {
            foodLevel = value
        }

    @Suppress("UNCHECKED_CAST")
    override fun getBreedOffspring(level: ServerLevel, partner: AgeableMob) = HostMcaVillager(type as EntityType<VillagerEntityMCA>, level)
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
