package dev.garnorio.vaw.world

import dev.garnorio.vaw.addon.AddOnApi
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntitySpawnReason
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.level.entity.EntityTypeTest
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.shapes.Shapes

/**
 * Lets villagers sit on blocks: a tagged block display entity is spawned at the top of the
 * block's collision shape and the villager rides it.
 */
@AddOnApi
object BlockSeats {
    private const val TAG = "vaw.seat"

    /**
     * Still accepted by isOurs, so seats tagged this way are still recognised and swept.
     */
    private const val OLD_TAG = "vaw_after_work.seat"

    /**
     * Looked up on first use, not when the object loads.
     */
    private val TYPE by lazy {
        BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("block_display"))
    }

    /** How far around the villager to look for somewhere to stand after getting up. */
    private const val STEP_OFF = 1.5
    /**
     * Height of the search box above the villager's centre, so the search stays near that height.
     */
    private const val LEDGE = 0.1

    /** Ticks between sweeps. */
    const val SWEEP_TICKS = 200L

    /** Whether the villager is now actually sitting. */
    fun sitOn(level: ServerLevel, villager: Villager, spot: BlockPos): Boolean {
        // Taken if one of our seats here already carries someone other than this villager.
        val taken = level.getEntitiesOfClass(
            Entity::class.java,
            AABB(spot).expandTowards(0.0, 1.0, 0.0),
        ) { isOurs(it) && it.passengers.any { rider -> rider !== villager } }.isNotEmpty()
        // A seat carrying only this villager does not count as taken.
        if (taken) return false

        // Null when the entity cannot be created; nothing is spawned then.
        val seat = TYPE.create(level, EntitySpawnReason.TRIGGERED) ?: return false
        // Centred on the block, at the seat height, facing the villager's yaw.
        seat.snapTo(
            spot.x + 0.5,
            spot.y + seatHeight(level, spot),
            spot.z + 0.5,
            villager.yRot,
            0f,
        )

        seat.addTag(TAG)

        // The seat is spawned before the villager mounts it.
        if (!level.addFreshEntity(seat)) return false
        // If mounting fails, the new seat is discarded so no empty seat stays behind.
        if (!villager.startRiding(seat, true, false)) {
            seat.discard()
            return false
        }

        return true
    }

    /**
     * How far up the block's collision shape the seat goes: the highest box over the block's
     * centre, or the top of the whole shape if none is there. An empty shape gives 0.
     */
    fun seatHeight(level: ServerLevel, pos: BlockPos): Double {
        val shape = level.getBlockState(pos).getCollisionShape(level, pos)
        // For example, a bottom slab gives 0.5.
        if (shape.isEmpty) return 0.0

        // Only boxes covering the centre of the block.
        return shape.toAabbs()
            .filter { it.minX <= 0.5 && it.maxX >= 0.5 && it.minZ <= 0.5 && it.maxZ >= 0.5 }
            .maxOfOrNull { it.maxY } ?: shape.max(Direction.Axis.Y)
    }

    fun isOurs(entity: Entity?) = entity != null && entity.type == TYPE &&
        (TAG in entity.entityTags || OLD_TAG in entity.entityTags)

    /** Stands the villager up and takes the seat away. */
    fun getUp(villager: Villager) {
        val seat = villager.vehicle

        // Only our own seats; any other vehicle is left alone.
        if (!isOurs(seat)) return

        villager.stopRiding()
        // Not null here, because isOurs is false for null.
        seat!!.discard()

        val level = villager.level()
        // Nothing more to do if the villager already fits where it stands.
        if (level.noCollision(villager)) return

        // Stuck after dismounting: search the surrounding floor for a free spot and move there.
        val centre = villager.boundingBox.center
        val width = villager.bbWidth
        val height = villager.bbHeight

        val around = Shapes.create(
            AABB(
                centre.x - STEP_OFF, centre.y,       centre.z - STEP_OFF,
                centre.x + STEP_OFF, centre.y + LEDGE, centre.z + STEP_OFF,
            ),
        )

        // The position found is a centre, so half the height is taken off to place the feet. A
        // height of 1.95 lowers y by 0.975.
        level.findFreePosition(villager, around, centre, width, height, width)
            .ifPresent { villager.teleportTo(it.x, it.y - height / 2, it.z) }
    }

    /** Throws away our seats that nobody is riding. */
    fun sweep(level: ServerLevel) {
        // The cast lets the entity type be passed to getEntities as a type test.
        @Suppress("UNCHECKED_CAST")
        val type = TYPE as EntityTypeTest<Entity, Entity>

        level.getEntities(type) {
            isOurs(it) && it.passengers.isEmpty()
        }.forEach(Entity::discard)
    }
}
