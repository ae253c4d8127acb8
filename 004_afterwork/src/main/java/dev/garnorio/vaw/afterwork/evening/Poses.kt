package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.api.RestPose
import dev.garnorio.vaw.api.VawAttachments
import dev.garnorio.vaw.world.Seats
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Pose
import net.minecraft.world.entity.npc.villager.Villager

/**
 * Sitting, lying and standing again for resting villagers, kept in one place so the
 * rest of the evening does not each know how a body gets into or out of a pose.
 */
object Poses {

    /**
     * Force the seated pose rather than the odds, so a test can pick a specific one.
     */
    @Volatile
    var seatedForTesting: RestPose? = null

    /**
     * Get the villager into whatever the place allows. A seat or chair is sat on, or
     * leaned at half the time when leaning is allowed there; a lean spot is leaned at;
     * a bed lays them out in `Pose.SLEEPING`.
     */
    fun sitDown(villager: Villager, level: ServerLevel, place: Resting.Place) {
        when (place.kind) {
            Resting.Kind.SEAT, Resting.Kind.CHAIR -> {
                val pose = when {
                    // Where leaning is not allowed, the test override is ignored and the villager
                    // always sits.
                    !Resting.mayLean(level, place) -> RestPose.SITTING
                    else -> seatedForTesting
                        ?: if (villager.random.nextBoolean()) RestPose.SITTING else RestPose.LEANING
                }
                villager.setAttached(VawAttachments.REST_POSE, pose)
            }

            Resting.Kind.LEAN -> villager.setAttached(VawAttachments.REST_POSE, RestPose.LEANING)

            Resting.Kind.LIE -> {
                villager.setAttached(VawAttachments.REST_POSE, RestPose.LYING)
                // Only lying changes the entity Pose. Sitting and leaning exist only as the
                // attachment.
                villager.pose = Pose.SLEEPING
            }
        }
        face(villager, place)
    }

    /** Set the villager back to sitting and turn them to the place again. */
    fun sitUp(villager: Villager, place: Resting.Place) {
        // The entity Pose is left as it is, so a villager set to SLEEPING keeps it after this.
        villager.setAttached(VawAttachments.REST_POSE, RestPose.SITTING)
        face(villager, place)
    }

    /**
     * Turn body and head the way the place faces, if it has a facing.
     */
    fun face(villager: Villager, place: Resting.Place) {
        // With no facing, the current rotation is kept.
        val facing = place.facing ?: return
        // A lying body's yaw is the facing mirrored about 90 degrees.
        val yaw = if (place.kind == Resting.Kind.LIE) Math.floorMod(90 - facing.toYRot().toInt(), 360).toFloat() else facing.toYRot()
        // A bed facing north (180) gives floorMod(90 - 180, 360) = 270. One facing east (270)
        // gives 180.
        villager.yRot = yaw
        // Body and head are set along with yRot so all three point the same way at once.
        villager.yBodyRot = yaw
        villager.yHeadRot = yaw
    }

    /** The way the villager is lying, as the seats read it. */
    fun lyingTowards(villager: Villager): Direction = Seats.lyingTowards(villager)

    /** Stand the villager back up. */
    fun standUp(villager: Villager) = Seats.standUp(villager)
}
