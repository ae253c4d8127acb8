package dev.garnorio.vaw.attach

import dev.garnorio.vaw.api.FishingLine
import dev.garnorio.vaw.api.VawAttachments
import net.minecraft.world.entity.npc.villager.Villager

/** Public face over the fishing-line attachments. */
object FishingLines {

    fun of(villager: Villager): FishingLine? = villager.getAttached(VawAttachments.FISHING_LINE)

    /** Show or retract a line; returns false if nothing changed, otherwise whether a line is now shown. */
    fun show(villager: Villager, line: FishingLine?): Boolean {
        // Comparing first skips a redundant set or remove, so retracting when no line is shown
        // returns false.
        if (of(villager) == line) return false
        if (line == null) villager.removeAttached(VawAttachments.FISHING_LINE)
        else villager.setAttached(VawAttachments.FISHING_LINE, line)
        return line != null
    }
}
