/*
 * Seats a villager by spawning a tagged block display on top of a block and making the villager
 * ride it. getUp dismounts the villager and removes the seat, and sweep discards seats that have
 * no rider. isOurs is the test these share: the display type plus either tag.
 */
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
import net.minecraft.world.phys.AABB

@AddOnApi
object BlockSeats {
    private const val TAG = "vaw.seat"

    /**
     * Accepted by isOurs alongside TAG, so seats carrying it are also dismounted and swept; sitOn
     * never adds it.
     */
    private const val OLD_TAG = "vaw_after_work.seat"
    private val TYPE: EntityType<*> by lazy {
        BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("block_display")) as EntityType<*>
    }

    const val SWEEP_TICKS = 200L

    fun sitOn(level: ServerLevel, villager: Villager, spot: BlockPos): Boolean {
        // The box reaches one block above the spot because the seat sits on the block's collision
        // top, which is spot.y + 1 for a full block.
        val taken = level.getEntitiesOfClass(
            Entity::class.java,
            AABB(spot).expandTowards(0.0, 1.0, 0.0),
        ) { candidate -> isTakenByOther(villager, candidate) }
        if (taken.isNotEmpty()) return false

        val seat = TYPE.create(level, EntitySpawnReason.TRIGGERED) ?: return false
        val shape = level.getBlockState(spot).getCollisionShape(level, spot)
        // A slab at y 64 with a collision top of 0.5 puts the seat at 64.5, while a block with no
        // collision leaves it at 64.
        val top = spot.y + if (shape.isEmpty) 0.0 else shape.max(Direction.Axis.Y)
        seat.snapTo(spot.x + 0.5, top, spot.z + 0.5, villager.yRot, 0f)
        seat.addTag(TAG)
        if (!level.addFreshEntity(seat)) return false
        // The seat is already in the level at this point, so a failed mount discards it rather
        // than leaving an empty display.
        if (!villager.startRiding(seat, true, false)) {
            seat.discard()
            return false
        }
        return true
    }
    fun isOurs(entity: Entity?): Boolean {
        if (entity == null || entity.type != TYPE) return false
        val tags = entity.entityTags()
        return tags.contains(TAG) || tags.contains(OLD_TAG)
    }
    fun getUp(villager: Villager) {
        val seat = villager.vehicle
        if (!isOurs(seat)) return
        villager.stopRiding()
        // The !! cannot fail, because isOurs returns false for null.
        seat!!.discard()
    }
    fun sweep(level: ServerLevel) {
        for (seat in level.getEntities(TYPE) { isOurs(it) && it.passengers.isEmpty() }) {
            seat.discard()
        }
    }

    // A seat of ours that someone other than this villager is riding.
    private fun isTakenByOther(villager: Villager, entity: Entity) =
        isOurs(entity) && entity.passengers.any { it !== villager }
}
