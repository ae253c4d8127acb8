/*
 * Classifies a Plot by its ground state, stored in Plot.kind.
 */
package dev.garnorio.vaw.logic.crop

enum class PlotKind {
    PLANTED,
    BARE_FARMLAND,
    TILLABLE,
    OTHER,
}
