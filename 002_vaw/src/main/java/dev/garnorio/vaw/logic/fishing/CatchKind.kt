/*
 * Outcome of a catch roll: JUNK below the junk chance, otherwise FISH.
 */
package dev.garnorio.vaw.logic.fishing

enum class CatchKind { JUNK, FISH }
