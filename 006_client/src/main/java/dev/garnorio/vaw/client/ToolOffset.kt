package dev.garnorio.vaw.client

/**
 * Where the held tool sits: its position, rotation and scale.
 */
data class ToolOffset(
    val x: Float,
    val y: Float,
    val z: Float,
    val rotX: Float,
    val rotY: Float,
    val rotZ: Float,
    val scale: Float,
)
