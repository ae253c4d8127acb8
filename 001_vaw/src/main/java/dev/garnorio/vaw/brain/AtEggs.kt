/*
 * Defines AtEggs as a single Arrival value that carries no data.
 */
package dev.garnorio.vaw.brain

/**
 * As a data object, its toString returns "AtEggs" and equality is by type.
 */
data object AtEggs : Arrival
