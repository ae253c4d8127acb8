/*
 * Pairs a station with a spare tool it lacks; built by ToolOrders.forMaker.
 */
package dev.garnorio.vaw.logic.tool

data class ToolOrder(val station: ToolStation, val tool: SpareTool)
