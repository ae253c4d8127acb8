// Stand-in for Minecraft's net.minecraft.network.chat.Component: only what this project uses (see README).
package net.minecraft.network.chat;

/** A piece of text: a translation key with an optional fallback and arguments. */
public interface Component {
    /** The text as shown: the fallback (else the key) with the arguments filled in. */
    String getString();

    Style getStyle();

    /** Plain text, shown as it is. */
    static MutableComponent literal(String text) {
        return MutableComponent.translatable(text.replace("%", "%%"), null, null);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.translatable(key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.translatable(key, fallback, args);
    }
}
