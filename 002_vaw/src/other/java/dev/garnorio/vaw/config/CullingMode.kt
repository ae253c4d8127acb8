package dev.garnorio.vaw.config

// The strategy the automatic livestock cull uses.
enum class CullingMode {
    OVER_FENCE,
    LEAD,
    LEAD_TELEPORT
}
