package dev.garnorio.vaw.more.logic.chef

/** Cookware a stove top can hold. */
enum class Ware { POT, SKILLET }
