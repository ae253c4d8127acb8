package dev.garnorio.vaw.config

// Who hauls loose item entities: the allays, the villagers, or nobody.
enum class HaulingMode {
    ALLAYS,
    VILLAGERS,
    OFF
}
