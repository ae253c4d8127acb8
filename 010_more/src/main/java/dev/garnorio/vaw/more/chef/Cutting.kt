/*
 * Runs a villager chef's cutting-board work. cut finds one ingredient, a knife and a board, carves
 * a single item and gathers the drops that carve spawned. putKnifeBack returns the held knife to
 * an empty board or to the shelf. sendByProducts walks non-kitchen leftovers to a beekeeper
 * container. The working-tool slot holds any knife cut borrows until putKnifeBack returns it.
 */
package dev.garnorio.vaw.more.chef

import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.brain.Task
import dev.garnorio.vaw.brain.WorkContext
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.world.Containers
import dev.garnorio.vaw.world.ShelfAccess
import net.minecraft.world.Container
import net.minecraft.world.entity.ai.behavior.BlockPosTracker
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.ItemStackTemplate
import net.minecraft.world.phys.AABB
import vectorwing.farmersdelight.common.block.entity.CuttingBoardBlockEntity
import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipeInput
import vectorwing.farmersdelight.common.registry.ModRecipeTypes

object Cutting {
	/**
	 * Smallest amount of one leftover worth a trip before the shift ends, capped by what the
	 * destination accepts.
	 */
	private const val LOAD = 8
	private const val HOLD = 20L // ticks spent on one carve
	/**
	 * Blocks the drop search box grows on every side of the board.
	 */
	private const val DROPS = 1.0

	fun cut(ctx: WorkContext, kitchen: Kitchen, cabinet: Container, input: Item): Task? {
		val carried = ctx.villager.inventory.items
		// Carried stacks are searched before the cabinet, and the live stack found here is split
		// later.
		val board = carried.firstOrNull { !it.isEmpty && it.`is`(input) }
			?: (0 until cabinet.containerSize).map { cabinet.getItem(it) }.firstOrNull { !it.isEmpty && it.`is`(input) }
			?: return null

		val knife = Tools.working(ctx.villager)
		// A held tool that is not a knife stops the job; it is never swapped out.
		if (!knife.isEmpty && !knife.`is`(RecipeBook.KNIVES)) return null

		val boards = kitchen.boards()
		val mine = if (knife.isEmpty) boards.firstOrNull { holdsKnife(it.second) } else null
		val tool =
			when {
				!knife.isEmpty -> knife
				mine != null -> mine.second.storedItem
				else -> {
					val found = ShelfAccess.at(ctx.level, ctx.shelf)?.items?.firstOrNull { it.`is`(RecipeBook.KNIVES) }
					found ?: return null
				}
			}

		// With no empty board, the board whose knife is about to be taken counts as free.
		val free = boards.firstOrNull { it.second.isEmpty } ?: mine ?: return null
		val slipout = free.first

		// Kitchen by-products can go to the cabinet, so only the other by-products must fit in the
		// inventory.
		if (byProducts(ctx, input, tool).any { !ChefJob.isKitchens(ctx, it) && !ctx.villager.inventory.canAddItem(it) }) return null

		if (knife.isEmpty) {
			if (mine != null) {
				Tools.setWorking(ctx.villager, mine.second.removeItem())
			} else {
				val borrowed = ShelfAccess.take(ctx.level, ctx.shelf, 1, false) { it.`is`(RecipeBook.KNIVES) }.firstOrNull() ?: return null
				Tools.setWorking(ctx.villager, borrowed)
			}
		}

		val piece = board.split(1)
		cabinet.setChanged()
		// A piece the board refuses goes back through putBack, so the split item is not lost.
		if (!free.second.addItem(piece).isEmpty) return putBack(ctx, cabinet, piece)

		val area = AABB(slipout).inflate(DROPS)
		// Existing drops are recorded so the loop below only collects items spawned by this carve.
		val already = ctx.level.getEntitiesOfClass(ItemEntity::class.java, area) { it.isAlive }.toSet()

		// The board works on a copy, and the copy is then stored back as the working tool.
		val tip = Tools.working(ctx.villager).copy()
		val carved = free.second.processStoredItemUsingTool(tip, null)
		Tools.setWorking(ctx.villager, tip)
		if (!carved) {
			return putBack(ctx, cabinet, free.second.removeItem())
		}
		Tools.swing(ctx.villager)
		ctx.villager.brain.setMemory(MemoryModuleType.LOOK_TARGET, BlockPosTracker(slipout))

		for (it in ctx.level.getEntitiesOfClass(ItemEntity::class.java, area) { it.isAlive && it !in already }) {
			val drop = it.item.copy()
			// Kitchen items go to the cabinet first, then the inventory; whatever still does not
			// fit stays on the ground as a smaller stack.
			val home = if (ChefJob.isKitchens(ctx, drop)) Containers.insert(cabinet, drop) else drop
			val kept = if (home.isEmpty) home else ctx.villager.inventory.addItem(home)
			if (kept.isEmpty) it.discard() else it.setItem(kept)
		}

		return WorkService.waitAt(ctx, ctx.station, ctx.now + HOLD)
	}

	fun putKnifeBack(ctx: WorkContext) {
		val knife = Tools.working(ctx.villager)
		if (!knife.`is`(RecipeBook.KNIVES)) return
		val free = Kitchen(ctx.level, ctx.station).boards().firstOrNull { it.second.isEmpty }
		// The board gets a copy, and the hand is cleared only if the board accepted it.
		if (free != null && free.second.carveToolOnBoard(knife.copy())) {
			Tools.setWorking(ctx.villager, ItemStack.EMPTY)
			free.second.setChanged()
			val state = ctx.level.getBlockState(free.first)
			ctx.level.sendBlockUpdated(free.first, state, state, 2)
		} else {
			// Any part the shelf cannot take stays in hand.
			Tools.setWorking(ctx.villager, ShelfAccess.insert(ctx.level, ctx.shelf, knife))
		}
	}

	/** Carries carried non-kitchen leftovers to a beekeeper's container. */
	fun sendByProducts(ctx: WorkContext, endOfShift: Boolean): Task? {
		val leftovers = ctx.villager.inventory.items
			.filter { !it.isEmpty && !ChefJob.isKitchens(ctx, it) && !it.`is`(ChefHat.ITEM) }
			.distinctBy { it.item }
		for (bits in leftovers) {
			val find = WorkService.pushTo(ctx, "vaw_more:beekeeper", bits) ?: continue
			val have = ctx.villager.inventory.countItem(bits.item)
			// Example: holding 5 with a destination taking 12 needs min(8, 12) = 8, so this item
			// waits, but at shift end the villager walks with 5.
			if (!endOfShift && have < minOf(LOAD, find.count)) continue
			return WorkService.walk(ctx, find.container, find.copy(count = minOf(have, find.count)))
		}
		return null
	}

	fun holdsKnife(board: CuttingBoardBlockEntity): Boolean = board.isItemCarvingBoard && board.storedItem.`is`(RecipeBook.KNIVES)

	private fun putBack(
		ctx: WorkContext,
		cabinet: Container,
		bits: ItemStack
	): Task? {
		// Cabinet first, then inventory, and anything left is dropped at the villager; the result
		// is always null.
		val home = Containers.insert(cabinet, bits)
		if (!home.isEmpty) {
			val kept = ctx.villager.inventory.addItem(home)
			if (!kept.isEmpty) ctx.villager.spawnAtLocation(ctx.level, kept)
		}
		return null
	}

	private fun byProducts(
		ctx: WorkContext,
		input: Item,
		knife: ItemStack
	): List<ItemStack> {
		val recipe =
			ctx.level.recipeAccess().getRecipeFor(
				ModRecipeTypes.CUTTING.get(),
				CuttingBoardRecipeInput(ItemStack(input), knife),
				ctx.level,
			)
		// Only results after the first count as by-products, and no matching recipe gives an empty
		// list.
		return recipe
			.map { recipe -> recipe.value().results.drop(1).map(ItemStackTemplate::create) }
			.orElse(emptyList())
	}
}
