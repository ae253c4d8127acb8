package dev.garnorio.vaw.afterwork.evening

import com.mojang.authlib.GameProfile
import net.fabricmc.fabric.api.entity.FakePlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.TagKey
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.Entity
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.IntegerProperty
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3
import java.util.UUID

/**
 * Foods that villagers set out on a surface and take back again.
 *
 * Placing and taking go through a fake player that uses the item on the
 * block, so the blocks behave the way they do for a player.
 */
object DisplayedFoods {

    val FOODS: TagKey<Item> = tag("displayed_foods")

    val PLATED: TagKey<Item> = tag("plated_foods")

    val SMALL_PLATED: TagKey<Item> = tag("small_plated_foods")

    val PLATES: TagKey<Item> = tag("plates")
    val SMALL_PLATES: TagKey<Item> = tag("small_plates")

    private fun tag(path: String): TagKey<Item> =
        TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("vaw_after_work", path))

    /** Any displayable food that is not itself a meal block. */
    fun isFood(stack: ItemStack): Boolean =
        !stack.isEmpty && (stack.`is`(FOODS) || stack.`is`(PLATED) || stack.`is`(SMALL_PLATED)) && !isBlockMeal(stack)

    /** Whether [stack] can only be set out on a plate. */
    fun needsPlate(stack: ItemStack): Boolean = !stack.`is`(FOODS) && (stack.`is`(PLATED) || stack.`is`(SMALL_PLATED))

    /** `null` when the display needs nothing else with it. */
    fun plateFor(food: ItemStack): TagKey<Item>? = when {
        // FOODS is checked first, so a food also tagged as plated needs no plate, matching
        // needsPlate.
        food.`is`(FOODS) -> null
        food.`is`(PLATED) -> PLATES
        food.`is`(SMALL_PLATED) -> SMALL_PLATES
        else -> null
    }

    fun isPlate(stack: ItemStack): Boolean = stack.`is`(PLATES) || stack.`is`(SMALL_PLATES)

    /** The profile the stand-in player is created with. */
    private val PROFILE = GameProfile(
        UUID.fromString("5b0f6e1e-2f1c-4c55-9a2e-7a3d1c8f0b22"),
        "[Villagers at Work]",
    )

    const val PILE = 6

    private const val STACKS = "stacks"

    private fun isBlockMeal(stack: ItemStack): Boolean {
        // An item that is not a block is never a meal.
        val block = (stack.item as? BlockItem)?.block ?: return false
        return Tables.isMeal(block)
    }

    // -- what is out there -----------------------------------------------------

    /**
     * One of the food shown on [pos], or `null` if there is none or the block
     * there is a meal.
     */
    fun shownAt(level: ServerLevel, pos: BlockPos): ItemStack? {
        val state = level.getBlockState(pos)
        // Meals are left to Tables and never count as a displayed food.
        if (state.isAir || Tables.isMeal(state.block)) return null
        val picked = state.getCloneItemStack(level, pos, false)
        // Always one piece, whatever count the pick stack has.
        return picked.takeIf { isFood(it) }?.copyWithCount(1)
    }

    /**
     * Whether the block on [pos] picks as anything in [PLATES] / [SMALL_PLATES].
     */
    fun plateAt(level: ServerLevel, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        if (state.isAir || Tables.isMeal(state.block)) return false
        return isPlate(state.getCloneItemStack(level, pos, false))
    }

    /**
     * The number of pieces [state] holds, read from its integer `stacks`
     * property — `1` for a block without one.
     */
    fun pieces(state: BlockState): Int =
        state.properties.filterIsInstance<IntegerProperty>().firstOrNull { it.name == STACKS }
            ?.let { property -> state.getValue(property) } ?: 1

    // -- taking -----------------------------------------------------------------

    /**
     * Take one piece of the food on [pos] for [by]. Returns the piece, or
     * `null` if there was no food to take.
     *
     * The block is first used with an empty hand; if that yields no food, the
     * block is broken instead.
     */
    fun take(level: ServerLevel, pos: BlockPos, by: Entity): ItemStack? {
        // Only a food that is shown and is not a meal may be taken, so an empty spot or a meal is
        // never used or broken here.
        if (shownAt(level, pos) == null) return null

        // Whatever food ends up in the stand-in's inventory is the piece taken.
        val player = standIn(level, by, by.blockPosition())
        use(player, level, pos, ItemStack.EMPTY, sneaking = false)

        val inventory = player.inventory
        val got = (0 until inventory.containerSize)
            .map(inventory::getItem)
            .firstOrNull(::isFood)
            ?.copyWithCount(1)

        player.inventory.clearContent()

        // The state is read again because the empty-hand use above may have changed the block.
        return got ?: run { val state = level.getBlockState(pos); takeAlone(level, pos, state) }
    }

    /**
     * Take [pos] by breaking it: the block is removed, one of the food among
     * its drops is returned, and the other drops are popped out at [pos].
     */
    private fun takeAlone(level: ServerLevel, pos: BlockPos, state: BlockState): ItemStack? {
        // Checked again because the block may have changed since the caller looked at it.
        if (shownAt(level, pos) == null) return null

        val drops = Block.getDrops(state, level, pos, level.getBlockEntity(pos))
        level.removeBlock(pos, false)

        // Keep the food, if any, and leave the other drops where the block stood.
        val food = drops.find(::isFood)
        // Compared by identity, so only the one stack kept is held back, even if another drop is
        // equal to it.
        drops.filterNot { it === food }.forEach {
            Block.popResource(level, pos, it)
        }

        return food?.copyWithCount(1)
    }

    // -- setting out ------------------------------------------------------------

    /**
     * Put [food] — and a [plate] for it, when it needs one — on top of
     * [surface], facing from [seat]. Returns the pieces of food placed and the
     * plates used: `0 to 0` when the spot is taken or the plate could not be
     * placed.
     */
    fun set(
        level: ServerLevel,
        surface: BlockPos,
        food: ItemStack,
        plate: ItemStack?,
        seat: BlockPos?,
        by: Entity,
    ): Pair<Int, Int> {
        val above = surface.above()
        if (!level.getBlockState(above).isAir) return 0 to 0

        val player = standIn(level, by, seat ?: by.blockPosition())
        player.face(seat, surface)

        if (!needsPlate(food)) {
            // A bare displayable food is its own display.
            val item = food.copyWithCount(1)
            // Sneaking with an item in hand skips the surface block's own use action, so the food
            // is placed rather than used on the surface.
            use(player, level, surface, item, sneaking = true)
            player.inventory.clearContent()
            // One piece if the food now shows above the surface, no plate.
            return (if (shownAt(level, above) != null) 1 else 0) to 0
        }
        if (plate == null || plate.isEmpty) return 0 to 0

        val dish = plate.copyWithCount(1)
        use(player, level, surface, dish, sneaking = false)
        player.inventory.clearContent()

        // The plate must now show above the surface; otherwise no food is attempted and no plate
        // is counted.
        if (!plateAt(level, above)) return 0 to 0

        // Add pieces one at a time until the pile stops growing.
        var laid = 0
        repeat(food.count) {
            // A spot with no food shown counts as 0. For example, a bare plate is 0 and a pile
            // with stacks = 2 is 2, so laying one more must read 3.
            val before = level.getBlockState(above).let(::pieces).takeIf { shownAt(level, above) != null } ?: 0
            val item = food.copyWithCount(1)
            use(player, level, above, item, sneaking = false)
            player.inventory.clearContent()
            val after = level.getBlockState(above).let(::pieces).takeIf { shownAt(level, above) != null } ?: 0
            // Stops at the first piece that does not grow the pile, such as when it is full. The
            // plate is counted because it was placed.
            if (after > before) laid++ else return laid to 1
        }
        return laid to 1
    }

    // -- plumbing ----------------------------------------------------------------

    /**
     * The shared fake player, with an emptied inventory, standing at [by]'s
     * position and not sneaking.
     */
    private fun standIn(level: ServerLevel, by: Entity, at: BlockPos): FakePlayer {
        // The inventory is emptied so items from an earlier call are not mistaken for the piece
        // taken.
        val player = FakePlayer.get(level, PROFILE)
        player.inventory.clearContent()
        player.setPos(by.x, by.y, by.z)
        player.setShiftKeyDown(false)
        return player
    }

    /** Turn the stand-in from [seat] toward [toward]; nothing without a seat. */
    private fun FakePlayer.face(seat: BlockPos?, toward: BlockPos) {
        if (seat == null) return
        // The y part is 0, so the result is horizontal. For example, a seat at x 0, z 0 and a
        // surface at x 0, z 2 face SOUTH, which is yRot 0.
        val facing = Direction.getApproximateNearest(
            (toward.x - seat.x).toFloat(), 0.0f, (toward.z - seat.z).toFloat(),
        )
        yRot = facing.toYRot()
        yHeadRot = yRot
    }

    /** Use [stack] on the top face of [target] — placing it, when it is a block. */
    private fun use(player: FakePlayer, level: ServerLevel, target: BlockPos, stack: ItemStack, sneaking: Boolean) {
        player.setShiftKeyDown(sneaking)
        player.setItemInHand(InteractionHand.MAIN_HAND, stack)

        // The hit is the centre of the top face: the block centre raised by half a block.
        val hit = BlockHitResult(
            Vec3.atCenterOf(target).add(0.0, 0.5, 0.0),
            Direction.UP,
            target,
            false,
        )
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND, hit)
        player.setShiftKeyDown(false)
    }
}
