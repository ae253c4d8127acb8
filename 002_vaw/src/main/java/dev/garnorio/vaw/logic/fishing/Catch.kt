package dev.garnorio.vaw.logic.fishing

object Catch {

    //A roll below the junk chance yields junk, anything else a fish.
    fun kind(junkChance: Double, roll: Double): CatchKind {
        // Strict less-than, so a junk chance of 0 never yields junk.
        return if (roll < junkChance) CatchKind.JUNK else CatchKind.FISH
    }
}
