package dev.garnorio.vaw.mca.client

import net.conczin.mca.client.tts.SpeechManager
import net.conczin.mca.network.s2c.VillagerMessage

/**
 * Returns true when this message was voice-only and has been consumed: it is not shown, only handed to
 * MCA's speech manager.
 */
object VoiceOnlyLines {
    fun handle(message: VillagerMessage): Boolean {
        // Only messages whose style insertion carries this tag are consumed; any other returns
        // false untouched.
        if (message.message().style.insertion != "vaw_mca:voice_only") return false
        message.message().string // resolved up front; the text itself is not used here
        SpeechManager.INSTANCE.onChatMessage(message.message(), message.uuid())
        return true
    }
}
