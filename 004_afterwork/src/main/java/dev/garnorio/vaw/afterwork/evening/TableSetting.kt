package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.logic.MealSpread
import dev.garnorio.vaw.afterwork.logic.TablePlaces
import dev.garnorio.vaw.brain.Stations
import dev.garnorio.vaw.world.ContainerUse
import dev.garnorio.vaw.world.Containers
import dev.garnorio.vaw.world.Swinging
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundSource
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import net.minecraft.world.phys.AABB

/**
 * Clears finished meals off the dining tables, collects the bowls left around them, and sets out meals from the pantry.
 */
object TableSetting {

    // There is work when something needs clearing, or when a table has a free place and a meal is at hand to set on it.
    fun hasWork(villager: Villager, level: ServerLevel, cabinet: BlockPos): Boolean {
        val surfaces = Tables.surfaces(level, cabinet)
        if (surfaces.any { emptyTray(level, it) }) return true
        if (bowls(level, surfaces).isNotEmpty()) return true
        // Past this point only serving is left, and serving needs a place with air above the
        // table.
        if (surfaces.none { level.getBlockState(it.above()).isAir }) return false
        if (carriedMeals(villager) > 0) return true
        val pantry = Stations.pantryContainers(level, cabinet)
        val shelf = Containers.joined(pantry.mapNotNull { Containers.at(level, it) }) ?: return false
        return (0 until shelf.containerSize).any { isMeal(shelf.getItem(it)) }
    }

    fun hasTrays(level: ServerLevel, cabinet: BlockPos): Boolean {
        val surfaces = Tables.surfaces(level, cabinet)
        return surfaces.any { emptyTray(level, it) } || bowls(level, surfaces).isNotEmpty()
    }

    /**
     * One pass through the room.
     * [cleared] is the items the villager has taken off the tables: what it brings back to the cabinet besides its meals.
     */
    class Round(val cabinet: BlockPos, val clearOnly: Boolean = false) {
        var taken = false
        var step: Step? = null
        val cleared = hashSetOf<Item>()
        val skipped = hashSetOf<BlockPos>()
    }

    sealed interface Step {
        data object Take : Step
        data class Clear(val surface: BlockPos) : Step
        data class Collect(val at: BlockPos) : Step
        data class Serve(val surface: BlockPos) : Step
        data object PutBack : Step
        data object Done : Step
    }

    /** How far around each table bowls are looked for and picked up. */
    private const val BOWL_REACH = 3.0

    /** Bowls lying on the ground around the tables. */
    private fun bowls(level: ServerLevel, surfaces: List<BlockPos>): List<ItemEntity> {
        // The reduce below throws on an empty list.
        if (surfaces.isEmpty()) return emptyList()
        // All tables share one search box, each inflated 3 blocks sideways and 1 up and down, then
        // merged. Tables at x=0 and x=10 give x from -3 to 14, so bowls between the tables count
        // too.
        val room = surfaces.map { AABB(it).inflate(BOWL_REACH, 1.0, BOWL_REACH) }.reduce { a, b -> a.minmax(b) }
        return level.getEntitiesOfClass(ItemEntity::class.java, room) { it.isAlive && it.item.`is`(Items.BOWL) }
    }

    private fun place(pos: BlockPos) = TablePlaces.Pos(pos.x, pos.y, pos.z)

    /** Plan the next trip. */
    fun next(villager: Villager, level: ServerLevel, round: Round): Step {
        // A table that won't take its setting is left empty rather than blocking every table after it.
        val surfaces = Tables.surfaces(level, round.cabinet).filter { it !in round.skipped }
        val here = villager.blockPosition()

        surfaces.filter { emptyTray(level, it) }.minByOrNull { it.distSqr(here) }?.let { return Step.Clear(it) }
        // Skipping goes by the bowl's block position, the same value collect adds.
        bowls(level, surfaces).map { it.blockPosition() }.filterNot { it in round.skipped }
            .minByOrNull { it.distSqr(here) }?.let { return Step.Collect(it) }

        // A clear-only round never fetches or serves; it only returns what it carries.
        if (round.clearOnly) return if (carriesBack(villager, round)) Step.PutBack else Step.Done

        // Meals are fetched from the pantry once per round, and only while some place is still free.
        val free = surfaces.filter { level.getBlockState(it.above()).isAir }
        if (!round.taken) {
            if (free.isNotEmpty()) return Step.Take
            // With no free place the fetch is settled for the round, so Take isn't planned again
            // even if a place frees up later.
            round.taken = true
        }

        if (mealSlot(villager) != null) {
            val taken = surfaces.filterNot { level.getBlockState(it.above()).isAir }.map(::place)
            // A null from MealSpread means no place is chosen, and the round ends with PutBack or
            // Done.
            MealSpread.next(free.map(::place), taken, place(here))?.let { return Step.Serve(BlockPos(it.x, it.y, it.z)) }
        }
        return if (carriesBack(villager, round)) Step.PutBack else Step.Done
    }

    fun take(villager: Villager, level: ServerLevel, round: Round) {
        round.taken = true
        val shelf = ContainerUse.opened(level, Stations.pantryContainers(level, round.cabinet), villager) ?: return
        val free = Tables.surfaces(level, round.cabinet).count {
            it !in round.skipped && level.getBlockState(it.above()).isAir
        }
        // Places still to fill minus meals already carried, e.g. 3 free places and 1 carried plate
        // fetch 2 more; a zero or negative count takes nothing.
        var wanted = free - carriedMeals(villager)
        for (slot in 0 until shelf.containerSize) {
            if (wanted <= 0) break
            val stack = shelf.getItem(slot)
            if (!isMeal(stack)) continue
            val plate = DisplayedFoods.plateFor(stack)
            // Only one unit is tested against the inventory, so the loop ends as soon as even one
            // more won't fit.
            while (wanted > 0 && !stack.isEmpty && villager.inventory.canAddItem(stack.copyWithCount(1))) {
                if (plate != null) {
                    // Food that needs a plate is only taken together with one.
                    val dish = (0 until shelf.containerSize).firstOrNull { shelf.getItem(it).`is`(plate) } ?: break
                    val dishLeft = villager.inventory.addItem(shelf.removeItem(dish, 1))
                    if (!dishLeft.isEmpty) villager.spawnAtLocation(level, dishLeft)
                    // A plate from the PLATES tag goes out with six pieces, or the whole stack if
                    // it holds fewer; any other plate carries one piece.
                    val portion = if (plate == DisplayedFoods.PLATES) 6 else 1
                    val left = villager.inventory.addItem(shelf.removeItem(slot, minOf(portion, stack.count)))
                    if (!left.isEmpty) villager.spawnAtLocation(level, left)
                } else {
                    villager.inventory.addItem(shelf.removeItem(slot, 1))
                }
                wanted--
            }
        }
        shelf.setChanged()
        Swinging.mainHand(villager)
    }

    /**
     * Takes the finished meal or plate off the table.
     * Its drops go into the inventory; what doesn't fit is dropped at the villager.
     */
    fun clear(villager: Villager, level: ServerLevel, round: Round, surface: BlockPos) {
        val pos = surface.above()
        val tray = level.getBlockState(pos)
        // The table may have changed since the step was planned; then nothing is taken.
        if (!Tables.isMeal(tray.block) && !DisplayedFoods.plateAt(level, pos)) return
        // Drops are read before removal, while the block and its block entity still exist.
        val drops = Block.getDrops(tray, level, pos, level.getBlockEntity(pos))
        level.removeBlock(pos, false)
        level.playSound(null, pos, tray.soundType.breakSound, SoundSource.BLOCKS, 0.8f, 1f)
        Swinging.mainHand(villager)
        for (drop in drops) {
            // Item types are recorded so putBack returns every carried stack of that type, not
            // just these drops.
            round.cleared += drop.item
            val left = villager.inventory.addItem(drop)
            if (!left.isEmpty) villager.spawnAtLocation(level, left)
        }
    }

    /**
     * Sets one meal on the table, facing the seat it will be eaten from.
     */
    fun serve(villager: Villager, level: ServerLevel, round: Round, surface: BlockPos) {
        val pos = surface.above()
        if (!level.getBlockState(pos).isAir) return
        val slot = mealSlot(villager) ?: return

        // Displayed foods are laid out through DisplayedFoods; block meals are placed directly.
        if (DisplayedFoods.isFood(villager.inventory.getItem(slot))) {
            serveShown(villager, level, round, surface, slot)
            return
        }

        val meal = villager.inventory.getItem(slot).item as BlockItem
        var state = meal.block.defaultBlockState()
        // Face the meal towards the first seat; a table with no seat keeps the default facing.
        val towards = Tables.seatsAt(level, surface).firstOrNull()
        if (towards != null && state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            state = state.setValue(
                BlockStateProperties.HORIZONTAL_FACING,
                Direction.getApproximateNearest((towards.x - surface.x).toFloat(), 0f, (towards.z - surface.z).toFloat()),
            )
        }
        // A meal that can't stand here is kept, and the table is skipped for this round.
        if (!state.canSurvive(level, pos)) {
            round.skipped += surface
            return
        }
        level.setBlock(pos, state, Block.UPDATE_ALL)
        level.playSound(null, pos, state.soundType.placeSound, SoundSource.BLOCKS, 1f, 1f)
        // The item leaves the inventory only after the block was placed.
        villager.inventory.removeItem(slot, 1)
        Swinging.mainHand(villager)
    }

    /**
     * Set six pieces or one, facing the seat.
     */
    private fun serveShown(villager: Villager, level: ServerLevel, round: Round, surface: BlockPos, slot: Int) {
        val inventory = villager.inventory
        val food = inventory.getItem(slot)
        val plateTag = DisplayedFoods.plateFor(food)
        val plateSlot = plateTag?.let { plate ->
            (0 until inventory.containerSize).firstOrNull { inventory.getItem(it).`is`(plate) }
        }
        val portion = if (plateTag == DisplayedFoods.PLATES) 6 else 1
        val towards = Tables.seatsAt(level, surface).firstOrNull()
        val served = DisplayedFoods.set(level, surface, food.copyWithCount(minOf(portion, food.count)), plateSlot?.let { inventory.getItem(it) }, towards, villager)
        // The first value is pieces set and the second is plates used; nothing set means this
        // table is skipped for the round.
        if (served.first == 0) {
            round.skipped += surface
            return
        }
        inventory.removeItem(slot, served.first)
        if (served.second > 0 && plateSlot != null) inventory.removeItem(plateSlot, served.second)
        Swinging.mainHand(villager)
    }

    /** Picks up the bowls within reach; if none could be taken, the spot is skipped for this round. */
    fun collect(villager: Villager, level: ServerLevel, round: Round, at: BlockPos) {
        // The reach is centred on the villager, so every bowl within 3 blocks is taken, not only
        // the one at the target.
        val reach = AABB(villager.blockPosition()).inflate(BOWL_REACH)
        val surfaces = Tables.surfaces(level, round.cabinet)
        var took = false
        for (bowl in bowls(level, surfaces).filter { reach.intersects(it.boundingBox) }) {
            val stack = bowl.item
            val left = villager.inventory.addItem(stack.copy())
            // Only what fit is taken: of 5 bowls with room for 2, 2 are taken and 3 stay on the
            // ground.
            val gone = stack.count - left.count
            if (gone > 0) {
                villager.take(bowl, gone)
                if (left.isEmpty) bowl.discard() else bowl.setItem(left)
                round.cleared += Items.BOWL
                took = true
            }
        }
        // A spot that yields nothing, such as when the inventory is full, is skipped so next()
        // doesn't keep choosing it.
        if (!took) round.skipped += at
    }

    fun putBack(villager: Villager, level: ServerLevel, round: Round) {
        val shelf = ContainerUse.opened(level, Stations.pantryContainers(level, round.cabinet), villager) ?: return
        val inventory = villager.inventory
        for (slot in 0 until inventory.containerSize) {
            val stack = inventory.getItem(slot)
            if (stack.isEmpty) continue
            // Whatever doesn't fit in the cabinet stays in the inventory.
            if (isMeal(stack) || DisplayedFoods.isPlate(stack) || stack.item in round.cleared) {
                // The slot keeps what the cabinet couldn't take.
                inventory.setItem(slot, Containers.insert(shelf, stack))
            }
        }
        shelf.setChanged()
        Swinging.mainHand(villager)
    }

    private fun emptyTray(level: ServerLevel, surface: BlockPos): Boolean {
        // A meal with no portion left counts as finished; an empty spot does not.
        val finished = Tables.mealOn(level, surface)?.let { Tables.portion(it) == null } ?: false
        return finished || DisplayedFoods.plateAt(level, surface.above())
    }

    private fun carriesBack(villager: Villager, round: Round): Boolean =
        villager.inventory.items.any {
            !it.isEmpty && (isMeal(it) || DisplayedFoods.isPlate(it) || it.item in round.cleared)
        }

    /**
     * The meals they carry: each plate counts as one, as does each meal that needs no plate.
     */
    private fun carriedMeals(villager: Villager): Int =
        villager.inventory.items.sumOf {
            when {
                it.isEmpty -> 0
                DisplayedFoods.isPlate(it) -> it.count
                isMeal(it) && DisplayedFoods.plateFor(it) == null -> it.count
                else -> 0
            }
        }

    /** The first slot with a servable meal; one that needs a plate only counts if a plate is carried. */
    private fun mealSlot(villager: Villager): Int? {
        val inventory = villager.inventory
        return (0 until inventory.containerSize).firstOrNull { slot ->
            val stack = inventory.getItem(slot)
            if (!isMeal(stack)) return@firstOrNull false
            val plate = DisplayedFoods.plateFor(stack)
            // Any slot holding a matching plate is enough.
            plate == null || inventory.items.any { it.`is`(plate) }
        }
    }

    private fun isMeal(stack: ItemStack) =
        !stack.isEmpty && (((stack.item as? BlockItem)?.block?.let { Tables.isMeal(it) } == true) || DisplayedFoods.isFood(stack))
}
