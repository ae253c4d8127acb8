package dev.garnorio.vaw.more.logic.chef

/** One input of a recipe: any of [items] fills it. */
data class Slot(val items: Set<String>)
