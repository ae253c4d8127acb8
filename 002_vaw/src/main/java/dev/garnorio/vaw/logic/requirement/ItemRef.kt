package dev.garnorio.vaw.logic.requirement

/**
 * One thing to carry: a plain item id, an item id together with the components a stack must match, or an item tag.
 *
 * A tag names no components.
 */
public data class ItemRef(val id: String, val isTag: Boolean, val components: Map<String, String> = emptyMap()) {
    init {
        require(!isTag || components.isEmpty()) { "a tag member names no components" }
    }

    /** The id, prefixed with `#` for a tag, followed by the components when there are any. */
    public override fun toString(): String =
        (if (isTag) "#$id" else id) + if (components.isEmpty()) "" else components.toString()

    public companion object {
        // Only a leading # marks a tag and only that one is stripped, so "##a" is the tag "#a".
        // Parsed refs never carry components.
        public fun parse(text: String): ItemRef =
            if (text.startsWith("#")) ItemRef(text.substring(1), isTag = true)
            else ItemRef(text, isTag = false)
    }
}
