package dev.garnorio.vaw.client

import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

object ArmPoses {
    private const val PI_F = 3.1415927f
    private const val CRADLE_LIFT = 0.4f
    private const val CRADLE_OUT = 0.12f
    private const val CRADLE_SWING = 0.2f

    /**
     * Poses both arms: the walk swing scaled by how fast the villager is moving, the tool hand held
     * forward, the other arm bobbing or cradling what it carries, and the tool hand's swing on top.
     */
    fun pose(
        right: ArmAngles,
        left: ArmAngles,
        rightHolds: Boolean,
        carrying: Boolean,
        walkPos: Float,
        walkSpeed: Float,
        age: Float,
        swing: Float,
        headPitch: Float,
    ) {
        // The right arm's phase is shifted by half a turn, so the arms swing opposite each other.
        // At walkSpeed 0 both start from 0.
        right.x = cos(walkPos * 0.6662f + PI_F) * walkSpeed
        left.x = cos(walkPos * 0.6662f) * walkSpeed
        // y and z are reset every call because bob and the swing add to them. Without the reset
        // they would build up from frame to frame.
        right.y = 0f
        left.y = 0f
        right.z = 0f
        left.z = 0f

        val holding = if (rightHolds) right else left
        val off = if (rightHolds) left else right
        holding.x = holding.x * 0.5f - 0.31415927f // 18 degrees forward: a tool held in front
        bob(holding, age, if (rightHolds) 1f else -1f)

        if (carrying) {
            cradle(off, if (rightHolds) -1f else 1f)
        } else {
            bob(off, age, if (rightHolds) -1f else 1f)
        }

        if (swing > 0f) {
            // Ease-out: swing 0.5 gives 1 - 0.5^4 = 0.9375, so the chop is nearly done halfway
            // through.
            val eased = 1f - (1f - swing).pow(4)
            holding.x -= sin(eased * PI_F) * 1.2f + sin(swing * PI_F) * -(headPitch - 0.7f) * 0.75f
            holding.z += sin(swing * PI_F) * -0.4f
        }
    }

    /** Lifts the arm in front of the body and turns it slightly outward by [out]. */
    private fun cradle(arm: ArmAngles, out: Float) {
        // Sets z instead of adding to it, so a carrying arm does not sway.
        arm.x = arm.x * CRADLE_SWING - CRADLE_LIFT
        arm.z = out * CRADLE_OUT
    }

    /** The idle sway of an arm, mirrored by [side]. */
    private fun bob(arm: ArmAngles, age: Float, side: Float) {
        arm.z += side * (cos(age * 0.09f) * 0.05f + 0.05f)
        arm.x += side * (sin(age * 0.067f) * 0.05f)
    }
}
