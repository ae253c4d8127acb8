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

    /**
     * Each step is a data class, so two plans with the same kind and fields compare equal, and a
     * when over Plan can cover every kind without an else branch.
     */
    private sealed interface Plan {
        data class Collect(val item: UUID, val near: BlockPos) : Plan
        data class Dine(val campfire: BlockPos, val side: Int) : Plan
        data class Cook(val campfire: BlockPos) : Plan
        data class Throw(val campfire: BlockPos, val side: Int) : Plan
        data class Share(val to: UUID) : Plan
        data class Light(val campfire: BlockPos) : Plan
        data class Douse(val campfire: BlockPos) : Plan
        data class LightUp(val light: BlockPos) : Plan
        data class PutOut(val light: BlockPos) : Plan
        data class CloseCover(val cover: BlockPos) : Plan
        data class OpenCover(val cover: BlockPos) : Plan
        data class PutAway(val jukebox: BlockPos, val record: ItemStack?) : Plan
        /**
         * only defaults to null, so a plan naming just the chest needs no map.
         */
        data class Store(val chest: BlockPos, val only: Map<Item, Int>? = null) : Plan
        data class ShareWithChef(val round: ChefShare.Round) : Plan
    }
}
