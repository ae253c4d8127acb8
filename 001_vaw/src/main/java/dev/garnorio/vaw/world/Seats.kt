package dev.garnorio.vaw.world

import dev.garnorio.vaw.addon.AddOnApi
import dev.garnorio.vaw.api.RestPose
import dev.garnorio.vaw.api.VawAttachments
import dev.garnorio.vaw.mixin.EntityBoardingAccessor
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.TagKey
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.Pose
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.level.block.Block
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * The places a villager can sit, and the rules for taking and leaving them.
 *
 * A seat entity is one whose type is tagged `vaw:seats`; a seat block is one tagged
 * `vaw:seat_blocks`.
 */
@AddOnApi
object Seats {

    /**
     * The entity types a villager can sit on.
     *
     * A datapack adds seats with the file `data/vaw/tags/entity_type/seats.json`:
     * ```json
     * { "values": ["minecraft:cow", "minecraft:armor_stand", "#minecraft:boats"] }
     * ```
     */
    val SEATS: TagKey<EntityType<*>> = TagKey.create(
        Registries.ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("vaw", "seats"),
    )

    /** Blocks a villager can sit on. One villager each. */
    val SEAT_BLOCKS: TagKey<Block> = TagKey.create(
        Registries.BLOCK,
        Identifier.fromNamespaceAndPath("vaw", "seat_blocks"),
    )

    /**
     * Null counts as no seat. Only the entity's type is checked against the tag, never the entity
     * itself.
     */
    fun isSeat(entity: Entity?): Boolean =
        entity != null && BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(entity.type).`is`(SEATS)

    /** Sitting on either kind: a seat entity or a seat block. */
    fun seated(villager: Villager): Boolean = isSeat(villager.vehicle) || BlockSeats.isOurs(villager.vehicle)

    /** Closer than this to a cushion's centre, a villager is standing on it. */
    private const val ON_IT = 0.5

    /** How close a lying or leaning villager may be to a cushion's centre and still take it up. */
    private const val LYING_BESIDE = 1.2

    /** How close the spot a lying villager's head points at may be to a cushion's centre and still take it up. */
    private const val HEAD_ON = 0.8

    /** Alive, with no passenger, and no other villager on it, lying across it or leaning on it. */
    fun cushionFree(level: ServerLevel, cushion: Entity, self: Villager? = null): Boolean {
        // Any rider makes the cushion taken, even self, so a villager already riding it does not
        // count it as free.
        if (!cushion.isAlive || cushion.passengers.isNotEmpty()) return false
        val centre = cushion.position()
        // The box reaches 2.5 blocks sideways, enough to catch a villager lying up to 1.2 away
        // whose head reaches a further block toward the centre.
        return level.getEntitiesOfClass(
            Villager::class.java,
            cushion.boundingBox.inflate(2.5, 1.0, 2.5),
        ) { cushionBlocked(centre, self, it) }.isEmpty()
    }

    /** A seat block with two open blocks overhead and no other villager claiming it. */
    fun blockFree(level: ServerLevel, pos: BlockPos, self: Villager): Boolean {
        if (!level.getBlockState(pos).`is`(SEAT_BLOCKS)) return false
        // Both blocks overhead need empty collision shapes to leave room for a seated villager.
        if (!level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty) return false
        if (!level.getBlockState(pos.above(2)).getCollisionShape(level, pos.above(2)).isEmpty) return false
        val centre = Vec3.atBottomCenterOf(pos)
        return level.getEntitiesOfClass(
            Villager::class.java,
            AABB(pos).inflate(2.5, 1.0, 2.5),
        ) { blockBlocked(self, pos, centre, it) }.isEmpty()
    }

    /**
     * True when the block is open or its top is no higher than the villager's step height. A
     * bottom slab topping out at 0.5 passes for any step height of at least 0.5.
     */
    fun stepsOnto(level: ServerLevel, pos: BlockPos, villager: Villager): Boolean {
        val shape = level.getBlockState(pos).getCollisionShape(level, pos)
        return shape.isEmpty || shape.max(Direction.Axis.Y) <= villager.maxUpStep()
    }

    /**
     * Body and head yaw are set too, so neither turns back apart from the rest.
     */
    fun face(villager: Villager, facing: Direction) {
        val yaw = facing.toYRot()
        villager.yRot = yaw
        villager.yBodyRot = yaw
        villager.yHeadRot = yaw
    }

    /** Back on their feet: off the seat, cooldown clear for the next one. */
    fun standUp(villager: Villager) {
        // Leaves a seat block first, then a seat entity. Clearing the boarding cooldown after
        // stopRiding lets the villager take the next seat at once.
        BlockSeats.getUp(villager)
        if (isSeat(villager.vehicle)) {
            villager.stopRiding()
            (villager as EntityBoardingAccessor).vawSetBoardingCooldown(0)
        }
        // Only a pose left over from lying is reset; a villager really asleep keeps SLEEPING.
        if (villager.pose == Pose.SLEEPING && !villager.isSleeping) villager.pose = Pose.STANDING
        if (villager.hasAttached(VawAttachments.REST_POSE)) villager.removeAttached(VawAttachments.REST_POSE)
    }

    /** A villager whose rest pose is lying. */
    private fun lying(entity: Entity): Boolean =
        entity is Villager && entity.getAttached(VawAttachments.REST_POSE) == RestPose.LYING

    /** The way a lying villager's head points. */
    fun lyingTowards(villager: Villager): Direction = Direction.fromYRot((90.0f - villager.yRot).toDouble())

    /**
     * A lying villager within 1.2 of the centre takes the cushion. Failing that, the block one
     * step toward its head must be within 0.8. Lying 1.5 east of the centre with the head pointing
     * west, the head spot is 0.5 away, so it counts.
     */
    private fun lyingOn(villager: Villager, centre: Vec3): Boolean = when {
        !lying(villager) -> false
        villager.position().distanceToSqr(centre) < LYING_BESIDE * LYING_BESIDE -> true
        else -> villager.position()
            .add(Vec3.atLowerCornerOf(lyingTowards(villager).unitVec3i))
            .distanceToSqr(centre) < HEAD_ON * HEAD_ON
    }

    /** Leaning back while sitting on a seat entity. */
    private fun leaningOnTwo(villager: Villager): Boolean =
        villager.getAttached(VawAttachments.REST_POSE) == RestPose.LEANING && isSeat(villager.vehicle)

    /**
     * Self and dead villagers never block. Anyone closer than 0.5 blocks it whatever the pose;
     * lying or leaning on a seat entity blocks within 1.2.
     */
    private fun cushionBlocked(centre: Vec3, self: Villager?, other: Villager): Boolean {
        val distance = other.position().distanceToSqr(centre)
        return other !== self && other.isAlive && (lyingOn(other, centre) ||
            (leaningOnTwo(other) && distance < LYING_BESIDE * LYING_BESIDE) ||
            distance < ON_IT * ON_IT)
    }

    /**
     * Another villager on the seat block takes it when riding or when its UUID is lower,
     * so two villagers standing there never both give way. One lying across it takes it too.
     */
    private fun blockBlocked(self: Villager, pos: BlockPos, centre: Vec3, other: Villager): Boolean =
        other !== self && other.isAlive && (
            (other.blockPosition() == pos && (other.isPassenger || other.uuid < self.uuid)) ||
                lyingOn(other, centre)
            )
}
