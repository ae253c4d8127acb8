package dev.garnorio.vaw.data

/** One tillable entry: a source, the result it becomes, and its priority. */
data class TillableEntry(
    val source: String,
    val result: String,
    val priority: Int,
)
