// Stand-in for MCA's net.conczin.mca.client.tts.SpeechManager: only what this project uses (see README).
package net.conczin.mca.client.tts;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;

/** MCA's text to speech; the stand-in keeps the lines it was given, oldest first. */
public class SpeechManager {
    public static final SpeechManager INSTANCE = new SpeechManager();

    private final List<Component> spoken = new ArrayList<>();

    public void onChatMessage(Component message, UUID sender) {
        spoken.add(message);
    }

    public List<Component> getSpoken() {
        return spoken;
    }
}
