package dev.garnorio.vaw.brain

import dev.garnorio.vaw.data.Requirements
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.process.Crafting
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.matches
import net.minecraft.core.component.DataComponents
import net.minecraft.tags.ItemTags
import net.minecraft.world.item.DyeColor
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.component.DyedItemColor

/**
 * Forges what [Armories] says is missing for the profession and stores
 * carried pieces at the armory.
 */
class GearMaker(private val profession: Profession) : Job {

    override fun holds(stack: ItemStack): Boolean = Armories.isGear(profession, stack)

    override fun decide(ctx: WorkContext): Task? {
        val armory = Armories.of(ctx) ?: return null

        // Kitted for a piece we still lack? Head to the armory and store it.
        Armories.carriedTo(ctx, armory, profession)?.let { piece ->
            return WorkService.walk(ctx, piece.pos, AtArmory(piece))
        }

        // Else forge the first missing piece that has a workable plan.
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
        // Snapshot of the shelf, so slot indices here line up with floor and with the slots the
        // plan checks.
        val inv = shelf.items.toList()
        val floor = keptLast(inv) // items that must stay on the shelf
        // A slot offers its count minus its floor: three kept-last items offer two, a single one
        // offers none. The first missing piece with a workable plan wins.
        val plan = Armories.allMissing(ctx, armory, profession).firstNotNullOfOrNull { piece ->
            bestPlan(ctx, Armories.candidates(piece.items), inv) { slot -> inv[slot].count - floor[slot] }
        } ?: return null
        // Dyeable results take the first dye found on the shelf.
        val dye = dyeFor(plan.result, inv)
        // Dye a copy so plan.result stays undyed; if applyDyes gives null, the undyed result is
        // made.
        val result = dye?.let { (_, color) ->
            DyedItemColor.applyDyes(plan.result.copy(), listOf(color)) ?: plan.result
        } ?: plan.result
        return WorkService.make(ctx, result, false) {
            // Ingredients are consumed first and the dye is taken only if that succeeds. A dye
            // gone from the shelf by then makes the step report false.
            Crafting.consume(ctx.level, ctx.shelf, plan) &&
                (dye == null || ShelfAccess.take(ctx.level, ctx.shelf, 1, false) { it.`is`(dye.first.item) }
                    .isNotEmpty())
        }
    }

    /**
     * Per shelf slot, how many items must stay: 1 where the slot holds an item
     * the profession's requirements keep last, else 0.
     */
    private fun keptLast(inv: List<ItemStack>): IntArray {
        val floor = Requirements.forProfession(profession)?.keptLast.orEmpty()
        return IntArray(inv.size) { i -> if (floor.any { inv[i].matches(it) }) 1 else 0 }
    }

    /** A dye on the shelf to colour a dyeable result, paired with its colour. */
    private fun dyeFor(result: ItemStack, shelf: List<ItemStack>): Pair<ItemStack, DyeColor>? {
        // Items in this tag are treated as the dyeable ones.
        if (!result.`is`(ItemTags.CAULDRON_CAN_REMOVE_DYE)) return null // only dyeable gear takes dye
        return shelf.firstNotNullOfOrNull { s ->
            if (s.isEmpty) null else s.get(DataComponents.DYE)?.let { s to it }
        }
    }

    override fun arrive(ctx: WorkContext, arrival: Arrival) {
        // Arrivals other than AtArmory are ignored.
        val stored = arrival as? AtArmory ?: return
        Armories.of(ctx)?.let { Armories.store(ctx, it, stored.armory, profession) }
    }
}
