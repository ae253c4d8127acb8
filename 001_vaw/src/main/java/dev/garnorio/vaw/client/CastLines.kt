package dev.garnorio.vaw.client

import kotlin.math.cos
import kotlin.math.sin

/**
 * Geometry of a villager's fishing line: where the rod tip sits and how high the bobber floats.
 */
object CastLines {
    /** The cast bobber rests this far above the bottom of its block. */
    const val SURFACE = 8.0 / 9.0

    /** Peak of the ordinary sinuous bob. */
    const val BOB = 0.04

    /** A fish tugs the bobber down for this many ticks when a catch is due. */
    const val BITE_TICKS = 10.0

    /** How far the bobber sinks on the bite. */
    const val BITE_DEPTH = 0.3

    /** The rod tip, rotated into the villager's orientation, relative to their eyes. */
    fun rodTip(bodyYawDegrees: Float, rightHanded: Boolean, scale: Float): Offset {
        val yaw = Math.toRadians(bodyYawDegrees.toDouble())
        val sin = sin(yaw)
        val cos = cos(yaw)
        // Mirrors the sideways offset for a left-handed villager, so the rod sits in his main
        // hand.
        val side = (if (rightHanded) 1.0 else -1.0) * 0.35 * scale
        val forward = 0.8 * scale
        return Offset(
            x = -cos * side - sin * forward,
            y = -0.45 * scale,
            z = -sin * side + cos * forward,
        )
    }

    /**
     * Height of the bobber above its block this instant: bobbing around [SURFACE], and tugged
     * under as the world nears the [bite] tick.
     */
    fun bobberHeight(time: Double, bite: Long): Double {
        val ticksUntilBite = bite - time
        // The tug grows linearly over the last BITE_TICKS before the bite and is zero before that
        // window and once the bite tick has passed. For example, 5 ticks out it is 0.3 × (1 −
        // 5/10) = 0.15.
        val tug = if (ticksUntilBite in 0.0..BITE_TICKS)
            BITE_DEPTH * (1 - ticksUntilBite / BITE_TICKS) else 0.0
        return SURFACE + BOB * sin(time * 0.15) - tug
    }
}
