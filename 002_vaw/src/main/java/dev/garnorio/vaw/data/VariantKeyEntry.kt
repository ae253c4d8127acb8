package dev.garnorio.vaw.data

/**
 * One variant key entry: how the variant of [entity] is read, through
 * [accessor] and the NBT key [nbt].
 */
data class VariantKeyEntry(
    val entity: String,
    val accessor: VariantAccessor,
    val nbt: String = accessor.defaultNbt,
)
