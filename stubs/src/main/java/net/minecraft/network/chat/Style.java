// Stand-in for Minecraft's net.minecraft.network.chat.Style: only what this project uses (see README).
package net.minecraft.network.chat;

/** How a piece of text is shown; here only the text it puts into the chat box when shift-clicked (or null). */
public final class Style {
    public static final Style EMPTY = new Style(null);

    private final String insertion;

    private Style(String insertion) {
        this.insertion = insertion;
    }

    public String getInsertion() {
        return insertion;
    }

    public Style withInsertion(String insertion) {
        return new Style(insertion);
    }
}
