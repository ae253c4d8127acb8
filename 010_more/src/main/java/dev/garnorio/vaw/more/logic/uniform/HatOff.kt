package dev.garnorio.vaw.more.logic.uniform

/** When a hat comes off: as soon as work stops ([AFTER_WORK]) or only at [AT_BEDTIME]. */
enum class HatOff { AFTER_WORK, AT_BEDTIME }
