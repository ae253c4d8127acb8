/*
 * Converts positions between the logic layer's Pos and the game's BlockPos.
 */
@file:JvmName("LevelWorldViewKt")

package dev.garnorio.vaw.world

import dev.garnorio.vaw.logic.world.Pos
import net.minecraft.core.BlockPos

fun Pos.toBlockPos() = BlockPos(x, y, z)

fun BlockPos.toPos() = Pos(x, y, z)
