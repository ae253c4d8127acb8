/*
 * Enum of three held-tool options, with no fields or behaviour of its own.
 */
package dev.garnorio.vaw.logic.tool

enum class HeldTool {
  KEEP,

  PUT_DOWN,

  STOW
}
