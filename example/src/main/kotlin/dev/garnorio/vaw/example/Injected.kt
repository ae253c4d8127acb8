package dev.garnorio.vaw.example

import com.mojang.datafixers.util.Pair
import dev.garnorio.vaw.AllayHooks
import dev.garnorio.vaw.VillagerHooks
import dev.garnorio.vaw.afterwork.AfterWorkHooks
import dev.garnorio.vaw.brain.FarmerHooks
import dev.garnorio.vaw.brain.JobSiteApproach
import dev.garnorio.vaw.brain.Pricks
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.mca.GuardArrows
import dev.garnorio.vaw.mca.GuardBrains
import dev.garnorio.vaw.mca.GuardEquipment
import dev.garnorio.vaw.mca.GuardWear
import dev.garnorio.vaw.mca.McaBreeding
import dev.garnorio.vaw.mca.McaUniforms
import dev.garnorio.vaw.more.common.ClaimGate
import dev.garnorio.vaw.more.common.JobSiteRescan
import dev.garnorio.vaw.more.profession.MoreProfessions
import dev.garnorio.vaw.world.Butchery
import dev.garnorio.vaw.world.ContainerUse
import dev.garnorio.vaw.world.Transport
import java.util.Optional
import java.util.function.BiPredicate
import java.util.function.Predicate
import java.util.stream.Stream
import net.conczin.mca.entity.VillagerEntityMCA
import net.conczin.mca.entity.ai.RangedWeaponHelper
import net.minecraft.core.BlockPos
import net.minecraft.core.Holder
import net.minecraft.core.SectionPos
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.attribute.EnvironmentAttributes
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.AgeableMob
import net.minecraft.world.entity.ContainerUser
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityDimensions
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.PathfinderMob
import net.minecraft.world.entity.ai.Brain
import net.minecraft.world.entity.ai.behavior.Behavior
import net.minecraft.world.entity.ai.village.poi.PoiManager
import net.minecraft.world.entity.ai.village.poi.PoiManager.Occupancy
import net.minecraft.world.entity.ai.village.poi.PoiType
import net.minecraft.world.entity.animal.allay.Allay
import net.minecraft.world.entity.animal.chicken.Chicken
import net.minecraft.world.entity.animal.cow.Cow
import net.minecraft.world.entity.animal.pig.Pig
import net.minecraft.world.entity.animal.sheep.Sheep
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level
import net.minecraft.world.level.LevelReader
import net.minecraft.world.level.block.entity.ContainerOpenersCounter
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.LevelChunkSection
import net.minecraft.world.level.storage.ValueInput
import net.minecraft.world.phys.Vec3

/**
 * What the mods' mixins inject into the villager's, the allay's, the animals' and the level's methods, per place and in the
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

    /**
     * Each `VillagerEntityMCA.setItemSlot` call in MCA's `EquipmentTask` (`equipBestArmor`, `equipBestWeapon`,
     * `equipBestRanged`, `start`), wrapped: each gives the stack set in place of the one it is given.
     */
    val equipmentTaskSetItemSlot: List<(VillagerEntityMCA, EquipmentSlot, ItemStack) -> ItemStack> = listOf(
        GuardEquipment::onlyWhatIsCarried, // vaw_mca: EquipmentTaskMixin
    )

    /** TAIL of `LivingEntity.handleEquipmentChanges`, with the changed slots' new stacks. */
    val handleEquipmentChangesTail: List<(LivingEntity, Map<EquipmentSlot, ItemStack>) -> Unit> = listOf(
        McaUniforms::equipmentChanged, // vaw_mca: UniformClothesMixin
    )

    /** TAIL of `VillagerEntityMCA.readAdditionalSaveData`. */
    val mcaReadAdditionalSaveDataTail: List<(VillagerEntityMCA, ValueInput) -> Unit> = listOf(
        { villager, _ -> GuardWear.loaded(villager) }, // vaw_mca: GuardGearMixin
    )

    /** HEAD of MCA's `VillageProcreationManager.procreate`, cancelling when one says so. */
    val procreateHead: List<(ServerLevel) -> Boolean> = listOf(
        { _ -> !McaBreeding.procreatesPerMinute() }, // vaw_mca: VillageProcreationMixin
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

    /** TAIL of `GoToPotentialJobSite.tick`. */
    val goToPotentialJobSiteTickTail: List<(ServerLevel, Villager, Behavior<*>, Long) -> Unit> = listOf(
        { level, villager, walk, now -> JobSiteApproach.onWalkToPotentialJobSite(villager, level, walk, now) }, // vaw: JobSiteApproachMixin
    )

    /** HEAD of `PoiManager.findAllClosestFirstWithType`, each given the position filter so far and giving the one to search by. */
    val findAllClosestFirstWithTypeHead: List<(PoiManager, Predicate<BlockPos>) -> Predicate<BlockPos>> = listOf(
        ClaimGate::positions, // vaw_more: PoiManagerClaimMixin
    )

    /** HEAD of `PoiManager.take`, each given the claim filter so far and giving the one to claim by. */
    val takeHead: List<(PoiManager, BiPredicate<Holder<PoiType>, BlockPos>) -> BiPredicate<Holder<PoiType>, BlockPos>> = listOf(
        ClaimGate::claims, // vaw_more: PoiManagerClaimMixin
    )

    /** TAIL of `PoiManager.checkConsistencyWithBlocks`. */
    val checkConsistencyWithBlocksTail: List<(PoiManager, SectionPos, LevelChunkSection) -> Unit> = listOf(
        JobSiteRescan::onSectionLoaded, // vaw_more: PoiManagerClaimMixin
    )

    /** TAIL of `Allay.customServerAiStep`. */
    val allayStepTail: List<(Allay, ServerLevel) -> Unit> = listOf(
        AllayHooks::onServerAiStep, // vaw: AllayServerAiStepMixin
    )

    /** HEAD of `Allay.wantsToPickUp`, cancelling with false when one says so. */
    val allayPicksUpNothing: List<(Allay) -> Boolean> = listOf(
        AllayHooks::isHauler, // vaw: AllayPickupMixin
    )

    /** HEAD of `LivingEntity.dropFromLootTable`, cancelling when one says so. */
    val dropFromLootTableHead: List<(LivingEntity, ServerLevel, DamageSource, Boolean) -> Boolean> = listOf(
        Butchery::takeDropsDirectly, // vaw: HarvestLootMixin
    )

    /** HEAD of `Entity.spawnAtLocation`, cancelling with no item entity when one says so. */
    val spawnAtLocationHead: List<(Entity, ItemStack) -> Boolean> = listOf(
        { entity, stack -> entity is LivingEntity && Butchery.takeDropDirectly(entity, stack) }, // vaw: HarvestDropMixin
    )

    /** RETURN of `Entity.getPassengerAttachmentPoint` (on the vehicle), each given the point so far. */
    val passengerAttachmentPointReturn: List<(Entity, Entity, EntityDimensions, Float, Vec3) -> Vec3> = listOf(
        { vehicle, passenger, dimensions, scale, point -> // vaw: CarriedAnimalSeatMixin
            if (!Transport.idle() && Transport.holds(passenger)) Transport.carriedSeat(vehicle, passenger, dimensions, scale, point) else point
        },
    )

    /** TAIL of `PathfinderMob.closeRangeLeashBehaviour`, with the lead's holder. */
    val closeRangeLeashBehaviourTail: List<(PathfinderMob, Entity) -> Unit> = listOf(
        { mob, holder -> if (!Transport.idle()) Transport.driveAfter(mob, holder) }, // vaw: LedAnimalFollowMixin
    )

    /** HEAD of `ServerLevel.addFreshEntity`, cancelling with false when one says so. */
    val addFreshEntityHead: List<(Entity) -> Boolean> = listOf(
        Butchery::takeShearingDrop, // vaw: ShearingSpawnMixin
    )

    /** RETURN of `BlockStateBase.canSurvive`: a false turns true when one says so. */
    val canSurviveReturn: List<(BlockState, LevelReader, BlockPos) -> Boolean> = listOf(
        AfterWorkHooks::standsOnSlab, // vaw_after_work: MealOnSlabMixin
    )

    /** TAIL of `HurtBySensor.doTick`. */
    val hurtBySensorTail: List<(ServerLevel, LivingEntity) -> Unit> = listOf(
        { _, body -> Pricks.sensed(body) }, // vaw: HurtPanicMixin
    )

    /** HEAD of `LivingEntity.hurtArmor`. */
    val hurtArmorHead: List<(LivingEntity, DamageSource, Float) -> Unit> = listOf(
        GuardWear::armourHurt, // vaw_mca: GuardArmourWearMixin
    )

    /** RETURN of `Mob.doHurtTarget`, with whether the hit landed. */
    val doHurtTargetReturn: List<(Mob, ServerLevel, Entity, Boolean) -> Unit> = listOf(
        { mob, _, target, hit -> if (target is LivingEntity) GuardWear.hit(mob, mob.mainHandItem, target, hit) }, // vaw_mca: GuardHitMixin
    )

    /** HEAD of `VillagerEntityMCA.getProjectile`, cancelling with the first stack one returns. */
    val getProjectileHead: List<(VillagerEntityMCA, ItemStack) -> ItemStack?> = listOf(
        GuardArrows::projectile, // vaw_mca: GuardGearMixin
    )

    /** HEAD of `VillagerEntityMCA.performRangedAttack`, cancelling when one says so. */
    val performRangedAttackHead: List<(VillagerEntityMCA, LivingEntity, Float) -> Boolean> = listOf(
        { guard, _, _ -> GuardArrows.outOfArrows(guard) }, // vaw_mca: GuardGearMixin
    )

    /** TAIL of `VillagerEntityMCA.performRangedAttack`. */
    val performRangedAttackTail: List<(VillagerEntityMCA, LivingEntity, Float) -> Unit> = listOf(
        { guard, _, _ -> // vaw_mca: GuardGearMixin
            RangedWeaponHelper.getWeaponHoldingHand(guard)?.let { hand ->
                GuardArrows.projectile(guard, guard.getItemInHand(hand))?.let { GuardArrows.loosed(guard, it) }
            }
            GuardWear.shot(guard)
        },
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

    fun dropFromLootTable(entity: LivingEntity, level: ServerLevel, source: DamageSource, playerKilled: Boolean, drop: () -> Unit) {
        if (dropFromLootTableHead.none { it(entity, level, source, playerKilled) }) drop()
    }

    fun spawnAtLocation(entity: Entity, stack: ItemStack, spawn: () -> ItemEntity?): ItemEntity? =
        if (spawnAtLocationHead.any { it(entity, stack) }) null else spawn()

    fun passengerAttachmentPoint(vehicle: Entity, passenger: Entity, dimensions: EntityDimensions, scale: Float, point: () -> Vec3): Vec3 =
        passengerAttachmentPointReturn.fold(point()) { at, hook -> hook(vehicle, passenger, dimensions, scale, at) }

    fun closeRangeLeashBehaviour(mob: PathfinderMob, holder: Entity, behave: () -> Unit) {
        behave()
        closeRangeLeashBehaviourTail.forEach { it(mob, holder) }
    }

    fun canSurvive(state: BlockState, level: LevelReader, pos: BlockPos, survives: Boolean): Boolean =
        survives || canSurviveReturn.any { it(state, level, pos) }

    fun hurtArmor(entity: LivingEntity, source: DamageSource, damage: Float, hurt: () -> Unit) {
        hurtArmorHead.forEach { it(entity, source, damage) }
        hurt()
    }

    fun doHurtTarget(mob: Mob, level: ServerLevel, target: Entity, strike: () -> Boolean): Boolean =
        strike().also { hit -> doHurtTargetReturn.forEach { it(mob, level, target, hit) } }

    fun getProjectile(guard: VillagerEntityMCA, weapon: ItemStack, load: () -> ItemStack): ItemStack =
        getProjectileHead.firstNotNullOfOrNull { it(guard, weapon) } ?: load()

    fun performRangedAttack(guard: VillagerEntityMCA, target: LivingEntity, pull: Float, shoot: () -> Unit) {
        if (performRangedAttackHead.any { it(guard, target, pull) }) return
        shoot()
        performRangedAttackTail.forEach { it(guard, target, pull) }
    }
}

/** The server's level as the game runs it with the mods' mixins in. */
class HostLevel(server: MinecraftServer) : ServerLevel(server) {
    override fun addFreshEntity(entity: Entity): Boolean = Injected.addFreshEntityHead.none { it(entity) } && super.addFreshEntity(entity)

    override fun makePoiManager(): PoiManager = HostPoiManager(this)

    /** As the game does when the chunks from [from] to [to] load: each section's points of interest are checked against its blocks. */
    fun loadChunks(from: BlockPos, to: BlockPos) {
        for (x in (from.x shr 4)..(to.x shr 4)) for (z in (from.z shr 4)..(to.z shr 4)) {
            getChunk(x, z).sections.forEachIndexed { index, section ->
                // The section's lowest corner, in blocks.
                val corner = BlockPos(x shl 4, (index shl 4) + minY, z shl 4)
                if (!section.hasOnlyAir()) poiManager.checkConsistencyWithBlocks(SectionPos.of(corner), section)
            }
        }
    }
}

/** A level's points of interest as the game keeps them with the mods' mixins in. */
class HostPoiManager(level: ServerLevel) : PoiManager(level) {
    override fun findAllClosestFirstWithType(
        type: Predicate<Holder<PoiType>>, pos: Predicate<BlockPos>, center: BlockPos, radius: Int, occupancy: Occupancy,
    ): Stream<Pair<Holder<PoiType>, BlockPos>> =
        super.findAllClosestFirstWithType(type, Injected.findAllClosestFirstWithTypeHead.fold(pos) { filter, hook -> hook(this, filter) }, center, radius, occupancy)

    override fun take(type: Predicate<Holder<PoiType>>, pos: BiPredicate<Holder<PoiType>, BlockPos>, center: BlockPos, radius: Int): Optional<BlockPos> =
        super.take(type, Injected.takeHead.fold(pos) { filter, hook -> hook(this, filter) }, center, radius)

    override fun checkConsistencyWithBlocks(sectionPos: SectionPos, section: LevelChunkSection) {
        super.checkConsistencyWithBlocks(sectionPos, section)
        Injected.checkConsistencyWithBlocksTail.forEach { it(this, sectionPos, section) }
    }
}

/** A villager as the game runs it with the mods' mixins in: a container user (vaw: VillagerContainerUserMixin). */
class HostVillager(level: Level) : Villager(EntityType.VILLAGER, level), ContainerUser, Fed {
    override fun hasContainerOpen(counter: ContainerOpenersCounter, pos: BlockPos) = ContainerUse.hasOpen(this, pos)

    override fun getContainerInteractionRange() = ContainerUse.INTERACTION_RANGE

    override fun customServerAiStep(level: ServerLevel) = Injected.serverAiStep(this, level) { super.customServerAiStep(level) }

    override fun tick() = Injected.tick(this) { super.tick() }

    override fun wantsToPickUp(level: ServerLevel, stack: ItemStack) = Injected.wantsToPickUp(this) { super.wantsToPickUp(level, stack) }

    override fun updateTrades(level: ServerLevel) = Injected.updateTrades(this, level) { super.updateTrades(level) }

    override fun getPassengerAttachmentPoint(passenger: Entity, dimensions: EntityDimensions, scale: Float) =
        Injected.passengerAttachmentPoint(this, passenger, dimensions, scale) { super.getPassengerAttachmentPoint(passenger, dimensions, scale) }

    override fun sleepInBed() = HostSleepInBed()

    override fun villagerMakeLove() = HostVillagerMakeLove()

    override fun tradeWithVillager() = HostTradeWithVillager()

    override fun goToPotentialJobSite() = HostGoToPotentialJobSite()

    override fun hurtBySensor() = HostHurtBySensor()

    override fun hurtArmor(source: DamageSource, damage: Float) = Injected.hurtArmor(this, source, damage) { super.hurtArmor(source, damage) }

    override var food: Int
        get() = foodLevel
        set(value) {
            foodLevel = value
        }

    override fun getBreedOffspring(level: ServerLevel, partner: AgeableMob) = HostVillager(level)
}

/** An MCA villager (`mca:male_villager`, `mca:female_villager`) as the game runs it with the mods' mixins in. */
class HostMcaVillager(type: EntityType<out VillagerEntityMCA>, level: Level) : VillagerEntityMCA(type, level), ContainerUser, Fed {
    override fun hasContainerOpen(counter: ContainerOpenersCounter, pos: BlockPos) = ContainerUse.hasOpen(this, pos)

    override fun getContainerInteractionRange() = ContainerUse.INTERACTION_RANGE

    override fun customServerAiStep(level: ServerLevel) = Injected.serverAiStep(this, level) { super.customServerAiStep(level) }

    override fun tick() = Injected.tick(this) { super.tick() }

    override fun wantsToPickUp(level: ServerLevel, stack: ItemStack) = Injected.wantsToPickUp(this) { super.wantsToPickUp(level, stack) }

    override fun updateTrades(level: ServerLevel) = Injected.updateTrades(this, level) { super.updateTrades(level) }

    override fun getPassengerAttachmentPoint(passenger: Entity, dimensions: EntityDimensions, scale: Float) =
        Injected.passengerAttachmentPoint(this, passenger, dimensions, scale) { super.getPassengerAttachmentPoint(passenger, dimensions, scale) }

    // Made while the entity is being built: the hooks see a villager of no profession yet.
    override fun makeBrain(): Brain<*> = super.makeBrain().also { brain -> Injected.mcaMakeBrainReturn.forEach { it(this, brain) } }

    override fun refreshBrain(level: ServerLevel) {
        super.refreshBrain(level)
        Injected.mcaRefreshBrainReturn.forEach { it(this, level) }
    }

    override fun sleepInBed() = HostSleepInBed()

    override fun villagerMakeLove() = HostVillagerMakeLove()

    override fun tradeWithVillager() = HostTradeWithVillager()

    override fun goToPotentialJobSite() = HostGoToPotentialJobSite()

    override fun hurtBySensor() = HostHurtBySensor()

    override fun hurtArmor(source: DamageSource, damage: Float) = Injected.hurtArmor(this, source, damage) { super.hurtArmor(source, damage) }

    override fun doHurtTarget(level: ServerLevel, target: Entity) = Injected.doHurtTarget(this, level, target) { super.doHurtTarget(level, target) }

    override fun getProjectile(weapon: ItemStack) = Injected.getProjectile(this, weapon) { super.getProjectile(weapon) }

    override fun performRangedAttack(target: LivingEntity, pull: Float) =
        Injected.performRangedAttack(this, target, pull) { super.performRangedAttack(target, pull) }

    override fun equipmentTask() = HostEquipmentTask()

    override fun handleEquipmentChanges(changed: Map<EquipmentSlot, ItemStack>) {
        super.handleEquipmentChanges(changed)
        Injected.handleEquipmentChangesTail.forEach { it(this, changed) }
    }

    override fun readAdditionalSaveData(input: ValueInput) {
        super.readAdditionalSaveData(input)
        Injected.mcaReadAdditionalSaveDataTail.forEach { it(this, input) }
    }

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

/** A cow as the game runs it with the mods' mixins in; its calves too. */
class HostCow(level: Level) : Cow(EntityType.COW, level) {
    override fun getBreedOffspring(level: ServerLevel, partner: AgeableMob) = HostCow(level)

    override fun dropFromLootTable(level: ServerLevel, source: DamageSource, playerKilled: Boolean) =
        Injected.dropFromLootTable(this, level, source, playerKilled) { super.dropFromLootTable(level, source, playerKilled) }

    override fun spawnAtLocation(level: ServerLevel, stack: ItemStack) = Injected.spawnAtLocation(this, stack) { super.spawnAtLocation(level, stack) }

    override fun closeRangeLeashBehaviour(leashHolder: Entity) = Injected.closeRangeLeashBehaviour(this, leashHolder) { super.closeRangeLeashBehaviour(leashHolder) }
}

/** A pig as the game runs it with the mods' mixins in; its piglets too. */
class HostPig(level: Level) : Pig(EntityType.PIG, level) {
    override fun getBreedOffspring(level: ServerLevel, partner: AgeableMob) = HostPig(level)

    override fun dropFromLootTable(level: ServerLevel, source: DamageSource, playerKilled: Boolean) =
        Injected.dropFromLootTable(this, level, source, playerKilled) { super.dropFromLootTable(level, source, playerKilled) }

    override fun spawnAtLocation(level: ServerLevel, stack: ItemStack) = Injected.spawnAtLocation(this, stack) { super.spawnAtLocation(level, stack) }

    override fun closeRangeLeashBehaviour(leashHolder: Entity) = Injected.closeRangeLeashBehaviour(this, leashHolder) { super.closeRangeLeashBehaviour(leashHolder) }
}

/** A chicken as the game runs it with the mods' mixins in; its chicks too. */
class HostChicken(level: Level) : Chicken(EntityType.CHICKEN, level) {
    override fun getBreedOffspring(level: ServerLevel, partner: AgeableMob) = HostChicken(level)

    override fun dropFromLootTable(level: ServerLevel, source: DamageSource, playerKilled: Boolean) =
        Injected.dropFromLootTable(this, level, source, playerKilled) { super.dropFromLootTable(level, source, playerKilled) }

    override fun spawnAtLocation(level: ServerLevel, stack: ItemStack) = Injected.spawnAtLocation(this, stack) { super.spawnAtLocation(level, stack) }

    override fun closeRangeLeashBehaviour(leashHolder: Entity) = Injected.closeRangeLeashBehaviour(this, leashHolder) { super.closeRangeLeashBehaviour(leashHolder) }
}

/** A sheep as the game runs it with the mods' mixins in; its lambs (of its colour) too. */
class HostSheep(level: Level) : Sheep(EntityType.SHEEP, level) {
    override fun getBreedOffspring(level: ServerLevel, partner: AgeableMob) = HostSheep(level).also { it.color = color }

    override fun dropFromLootTable(level: ServerLevel, source: DamageSource, playerKilled: Boolean) =
        Injected.dropFromLootTable(this, level, source, playerKilled) { super.dropFromLootTable(level, source, playerKilled) }

    override fun spawnAtLocation(level: ServerLevel, stack: ItemStack) = Injected.spawnAtLocation(this, stack) { super.spawnAtLocation(level, stack) }

    override fun closeRangeLeashBehaviour(leashHolder: Entity) = Injected.closeRangeLeashBehaviour(this, leashHolder) { super.closeRangeLeashBehaviour(leashHolder) }
}
