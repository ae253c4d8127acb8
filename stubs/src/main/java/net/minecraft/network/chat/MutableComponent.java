// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: only what this project uses (see README).
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.Objects;
import net.minecraft.locale.Language;

/**
 * The one component class: a translation key with an optional fallback and arguments. It shows
 * the key's text in the {@link Language}, else its fallback, else its key, with {@code %s} and
 * {@code %n$s} replaced by the arguments.
 */
public final class MutableComponent implements Component {
    private final String key;
    private final String fallback;
    private final Object[] args;
    private Style style = Style.EMPTY;

    private MutableComponent(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    static MutableComponent translatable(String key, String fallback, Object[] args) {
        return new MutableComponent(key, fallback, args == null ? new Object[0] : args.clone());
    }

    @Override
    public Style getStyle() {
        return style;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    @Override
    public String getString() {
        String template = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c != '%' || i + 1 >= template.length()) {
                out.append(c);
                continue;
            }
            char d = template.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                out.append(arg(next++));
                i++;
            } else {
                int dollar = template.indexOf("$s", i);
                String digits = dollar > i + 1 ? template.substring(i + 1, dollar) : "";
                if (!digits.isEmpty() && digits.chars().allMatch(Character::isDigit)) {
                    out.append(arg(Integer.parseInt(digits) - 1));
                    i = dollar + 1;
                } else {
                    out.append(c);
                }
            }
        }
        return out.toString();
    }

    private String arg(int index) {
        if (index < 0 || index >= args.length) return "";
        Object arg = args[index];
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    /**
     * Style is left out of equality and the hash here, while the game's components also compare
     * style and siblings.
     */
    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent m && key.equals(m.key) && Objects.equals(fallback, m.fallback)
            && Arrays.equals(args, m.args);
    }

    @Override
    public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }

    /**
     * Gives the shown text, where the game's component gives a debug description of its contents.
     */
    @Override
    public String toString() { return getString(); }
}
