package dev.garnorio.vaw.client

import net.minecraft.world.phys.Vec3

/**
 * One extracted fishing line: where the rod tip and the bobber are this frame, and the light
 * the bobber is drawn at. Null on the villager's render state while nothing is being fished.
 */
class CastLine(
    val tip: Vec3,
    val bobber: Vec3,
    val light: Int,
)
