package dev.garnorio.vaw.data

/** How an entity's variant is read, with the NBT key each way reads by default. */
enum class VariantAccessor(val defaultNbt: String) {
    NONE(""),
    /**
     * These keys are only defaults; an entry's own nbt overrides them.
     */
    DYE_COLOR("Color"),
    VARIANT("variant"),
}
