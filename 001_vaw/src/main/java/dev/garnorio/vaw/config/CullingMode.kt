package dev.garnorio.vaw.config

/** How off-view work is shed. A config value only. */
enum class CullingMode {
    OVER_FENCE,

    LEAD_TELEPORT,
}
