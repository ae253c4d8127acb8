package dev.garnorio.vaw.logic.process

/** How many are [wanted], how many are [carried], and the [recipes] it could be made by: each a list of input slots, any one of which serves. */
data class Making<K>(
    val wanted: Int,
    val carried: Int,
    val recipes: List<List<(K) -> Boolean>>,
)
