package dev.garnorio.vaw.client

/** One arm's rotation, in radians, as a pose sets it before it is put on the model. */
class ArmAngles(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f)
