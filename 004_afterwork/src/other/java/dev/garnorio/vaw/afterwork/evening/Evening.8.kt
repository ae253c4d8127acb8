package dev.garnorio.vaw.afterwork.evening

import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

/*
 * The evening mind.
 *
 * Experience-driven priorities let the villager satisfy urgent needs (hunger, fear, escape,
 * attack) before pursuing elective leisure (music, socializing, resting, gathering). Each leisure
 * tick recomputes what one should do right now, returning the most urgent plan and performing its
 * next single block interaction via VAW's typed Eval helpers.
 */
class Evening {

    private var endAt: Long? = null       // null = indefinite, otherwise game-time to resume working
    private var heardTag: String? = null  // latest heard cue label pushed by the Hearing sensor
    /**
     * Null when nothing is planned; only one plan is held at a time.
     */
    private var plan: Plan? = null
    private var concert: Concert? = null
    private var hearEcho = 0              // ticks since a music call still resonates, for disco dancing

    private enum class Leisure { REST, CAMPFIRE, MUSIC, BELL }

}
