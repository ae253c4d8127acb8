// Stand-in for Minecraft's net.minecraft.locale.Language: only what this project uses (see README).
package net.minecraft.locale;

/**
 * The translations text is shown in. Until a client injects its own (read from the resource
 * packs' lang files), there are none: every key shows its fallback.
 */
public abstract class Language {
    private static volatile Language instance = new Language() {
        @Override
        public String getOrDefault(String key, String fallback) {
            return fallback;
        }
    };

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /** The text for {@code key}, or {@code fallback} when this language has none. */
    public abstract String getOrDefault(String key, String fallback);
}
