package dev.garnorio.vaw.world

import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.data.CropEntry
import dev.garnorio.vaw.data.CropMode
import dev.garnorio.vaw.data.VawData
import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.crop.BoneMeal
import dev.garnorio.vaw.logic.crop.FieldRules
import dev.garnorio.vaw.process.Crafting

import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.tags.ItemTags
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.BoneMealItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.LevelReader
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.BonemealSource
import net.minecraft.world.level.block.BonemealableBlock
import net.minecraft.world.level.block.ComposterBlock
import net.minecraft.world.level.block.CropBlock
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.material.FluidState
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.shapes.CollisionContext

/**
 * Farm work for villagers: harvesting, replanting, sowing and tilling, plus composting and bone meal.
 */
object Farming {

    /** Most blocks of a stacking column broken in one harvest. */
    private const val MAX_SEGMENTS = 32

    /** Harvest [plant] for [crop]: pick a whole plant in place, otherwise break the part(s) the crop grows. */
    fun harvest(level: ServerLevel, villager: Villager, plant: BlockPos, crop: CropEntry): List<ItemStack> = when (crop.mode) {
        // A pick that yields nothing gives an empty list rather than null.
        CropMode.PICK_IN_PLACE -> Picking.pick(level, plant, villager, crop) ?: emptyList()
        // Only a stacking crop has more than one part; everything else is one block.
        CropMode.BREAK_PRODUCE -> if (crop.stacking) breakColumn(level, villager, plant, crop) else breakOne(level, villager, plant)
        CropMode.BREAK_AND_REPLANT -> replant(level, villager, plant, crop)
        // A base is never harvested, only stood on.
        CropMode.BASE -> emptyList()
    }

    /**
     * Break the crop and put a seed from its own drops straight back. The drops are returned
     * without that one seed; if no seed dropped or there is no room, nothing is replanted.
     */
    private fun replant(level: ServerLevel, villager: Villager, plant: BlockPos, crop: CropEntry): List<ItemStack> {
        val drops = breakOne(level, villager, plant)
        val seed = crop.seed ?: return drops
        val actual = itemOf(seed) ?: return drops
        // Only a seed that actually dropped is replanted. None is taken from the villager's
        // inventory.
        val kept = drops.firstOrNull { it.`is`(actual) } ?: return drops
        val block = blockOf(crop) ?: return drops
        // Checked after the break, so the crop's own old block is already gone from the spot.
        if (!FieldScan.roomFor(level, plant, false)) return drops
        // This shrinks the dropped stack itself. A stack of one seed becomes empty and is dropped
        // from the result below.
        kept.shrink(1)
        level.setBlockAndUpdate(plant, block.defaultBlockState())
        return drops.filterNot { it.isEmpty }
    }

    /**
     * Break the column of a stacking crop standing above [base], from the top down, leaving [base]
     * itself in place.
     */
    private fun breakColumn(level: ServerLevel, villager: Villager, base: BlockPos, crop: CropEntry): List<ItemStack> {
        val segments = ArrayList<BlockPos>()
        var above = base.above()
        // Stops at the first block that is not the crop, or after MAX_SEGMENTS. For example, a
        // base with three matching blocks above it gives three segments.
        while (segments.size < MAX_SEGMENTS &&
            BuiltInRegistries.BLOCK.getKey(level.getBlockState(above).block).toString() == crop.block
        ) {
            segments += above
            above = above.above()
        }
        // Break from the top down, so no segment is left standing on a block already removed and
        // breaks by itself, with its drops falling outside the returned list.
        return segments.asReversed().flatMap { breakOne(level, villager, it) }
    }

    /** Break one block with the working tool and return its natural drops. */
    private fun breakOne(level: ServerLevel, villager: Villager, pos: BlockPos): List<ItemStack> {
        val state = level.getBlockState(pos)
        if (state.isAir) return emptyList()
        // Drops are worked out while the block and its block entity are still there. removeBlock
        // drops nothing, so these returned stacks are the only drops.
        val drops = Block.getDrops(state, level, pos, level.getBlockEntity(pos), villager, Tools.working(villager))
        Tools.swing(villager)
        wear(level, villager, state, pos)
        level.levelEvent(2001, pos, Block.getId(state))
        level.removeBlock(pos, false)
        return drops
    }

    /** Apply the broken block's wear to the working tool, durability and all. */
    private fun wear(level: ServerLevel, villager: Villager, state: BlockState, pos: BlockPos) {
        // The wear lands on a copy, so it only counts once setWorking stores it back.
        val tool = Tools.working(villager).copy()
        if (tool.isEmpty) return
        tool.item.mineBlock(tool, level, state, pos, villager)
        Tools.setWorking(villager, tool)
    }

    /** The replanted crop that [stack]'s item sows, or null; the last matching entry wins. */
    fun cropForSeed(stack: ItemStack): CropEntry? {
        if (stack.isEmpty) return null
        val crop = VawData.CROPS.entries.values
            .lastOrNull { it.mode == CropMode.BREAK_AND_REPLANT && it.seed == stack.item.getId() && FieldScan.enabled(it) }
        return crop
    }

    /**
     * The non-replanted crop that [stack]'s item sows, or null; only when [perennials] is on.
     */
    fun cropForCutting(stack: ItemStack, perennials: Boolean = CoreConfig.get(CoreConfig.PLANT_PERENNIALS)): CropEntry? {
        if (stack.isEmpty || !perennials) return null
        val crop = VawData.CROPS.entries.values
            .lastOrNull { it.mode != CropMode.BREAK_AND_REPLANT && it.seed == stack.item.getId() && FieldScan.enabled(it) }
        return crop
    }

    /** Every enabled crop a [seed] can sow: replanted ones always, the others only when [perennials] is on. */
    fun cropsForSeed(seed: String, perennials: Boolean = CoreConfig.get(CoreConfig.PLANT_PERENNIALS)): List<CropEntry> =
        VawData.CROPS.entries.values.filter {
            it.seed == seed && FieldScan.enabled(it) && (it.mode == CropMode.BREAK_AND_REPLANT || perennials)
        }

    /** Whether [crop] can be sown for [ground]: replanted crops always, others only where a spot is found. */
    fun sowsOn(level: ServerLevel, crop: CropEntry, ground: BlockPos): Boolean =
        crop.mode == CropMode.BREAK_AND_REPLANT || Farming.spotFor(level, crop, ground) != null

    /** How to craft one [seed] from what the villager is carrying, when the recipe takes a single crop item. */
    fun seedRecipe(level: ServerLevel, villager: Villager, seed: Item): Crafting.Plan? {
        val carried = villager.inventory.items.toList()
        return Crafting.plan(level, seed, carried) { slot ->
            // Only crop items may be used as ingredients.
            if (carried[slot].`is`(VawTags.CROP_ITEMS)) carried[slot].count else 0
        }?.takeIf { it.takes.values.sum() == 1 }
    }

    /** Plant one carried [seed] as [crop] for [ground]; returns whether it was sown. */
    fun sow(level: ServerLevel, villager: Villager, ground: BlockPos, crop: CropEntry, seed: Item): Boolean {
        val inventory = villager.inventory
        // The seed slot is found before anything is placed, and shrunk only after placement, so a
        // failed sow uses up nothing.
        val slot = (0 until inventory.containerSize).firstOrNull { inventory.getItem(it).`is`(seed) } ?: return false
        val state = blockState(crop) ?: return false
        // A replanted crop goes into the air block above the ground; anything else needs a spot from spotFor.
        val where = if (crop.mode == CropMode.BREAK_AND_REPLANT) ground.above()
            .takeIf { level.getBlockState(it).isAir }
        else spotFor(level, crop, ground)
        where ?: return false
        level.setBlockAndUpdate(where, state)
        level.playSound(null, where, state.soundType.placeSound, SoundSource.BLOCKS, 1f, 1f)
        inventory.getItem(slot).shrink(1)
        inventory.setChanged()
        return true
    }

    /** Whether the villager carries a seed of any replanted crop. */
    fun hasSeed(villager: Villager): Boolean = villager.inventory.items.any { cropForSeed(it) != null }

    /** Whether [crop] can be sown on [ground], so a job names a field it can actually plant. */
    fun stands(level: ServerLevel, crop: CropEntry, ground: BlockPos): Boolean = spotFor(level, crop, ground) != null

    /**
     * Where [crop] would be sown for [ground]: the air block above it, or the water source itself
     * when a plant of the same kind stands beside it. The spot must let the plant survive, be free of
     * obstructions and living entities, spare its neighbours and leave room around it; null if none does.
     */
    fun spotFor(level: ServerLevel, crop: CropEntry, ground: BlockPos): BlockPos? {
        val sown = blockState(crop) ?: return null
        val candidates = buildList {
            val above = ground.above()
            // The air block above is tried before the water source, because the first candidate
            // that passes wins.
            if (level.getBlockState(above).isAir) add(above)
            // A water source counts only beside a plant of the same kind.
            if (level.getBlockState(ground).`is`(Blocks.WATER) && level.getFluidState(ground).isSource
                && besideOwnKind(level, crop, ground)
            ) add(ground)
        }
        return candidates.firstOrNull { spot ->
            sown.canSurvive(level, spot) && level.isUnobstructed(sown, spot, CollisionContext.empty()) &&
                // No living entity may stand in the spot.
                level.getEntitiesOfClass(LivingEntity::class.java, AABB(spot)).isEmpty() &&
                // Neighbouring blocks must still survive once the plant is set.
                FieldRules.sparesNeighbours(spot.toPos(), forms(crop)) { neighbour, form ->
                    survives(level, neighbour.toBlockPos(), spot, form)
                } &&
                // Leave room around the spot, more of it for crops tagged to keep clear.
                FieldScan.roomFor(level, spot, forms(crop).any { it.`is`(VawTags.KEEP_CLEAR_AROUND) })
        }
    }

    /** Whether a loaded block of [crop]'s kind stands in the ring around [spot]. */
    private fun besideOwnKind(level: ServerLevel, crop: CropEntry, spot: BlockPos): Boolean =
        FieldRules.ring(spot.toPos()).any { at ->
            val pos = at.toBlockPos()
            // Unloaded positions are never read and count as no match.
            level.isLoaded(pos) && BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).block).toString() == crop.block
        }

    /** The default states of the blocks [crop] takes, planted block first, without repeats. */
    private fun forms(crop: CropEntry): List<BlockState> {
        val found = listOfNotNull(plantedBlock(crop), blockOf(crop)).distinct().map { it.defaultBlockState() }
        return found
    }

    /** Whether the block at [pos] would still survive once [form] is set at [spot]. */
    private fun survives(level: ServerLevel, pos: BlockPos, spot: BlockPos, form: BlockState?): Boolean {
        if (!level.isLoaded(pos)) return true      // unloaded: assume it survives
        val state = level.getBlockState(pos)
        if (state.isAir) return true
        // Ask as if [form] already stood at [spot].
        return state.canSurvive(if (form == null) level else WithBlock(level, spot, form), pos)
    }

    /** The state a crop is sown as: its planted block, or else its grown block. */
    fun blockState(crop: CropEntry): BlockState? = (plantedBlock(crop) ?: blockOf(crop))?.defaultBlockState()

    /** Turn [ground] into the highest-priority tilled result with the working hoe, wearing it as it does. */
    fun till(level: ServerLevel, villager: Villager, ground: BlockPos): Boolean {
        if (!Tools.working(villager).`is`(ItemTags.HOES)) return false
        val from = BuiltInRegistries.BLOCK.getKey(level.getBlockState(ground).block).toString()
        // On equal priority, maxByOrNull keeps the earliest matching entry.
        val rule = VawData.TILLABLES.entries.values.filter { it.source == from }
            .maxByOrNull { it.priority } ?: return false
        val turned = Identifier.tryParse(rule.result)?.let { BuiltInRegistries.BLOCK.getValue(it) }
        // The block registry gives air for an unknown id, so this also rejects a result that names
        // no block.
        if (turned == null || turned == Blocks.AIR) return false
        level.setBlockAndUpdate(ground, turned.defaultBlockState())
        level.playSound(null, ground.x + 0.5, ground.y + 0.5, ground.z + 0.5,
            SoundEvents.HOE_TILL, SoundSource.BLOCKS, 1f, 1f)
        Tools.swing(villager)
        damageWorking(level, villager, 1)
        return true
    }

    /** Damage the working tool by [amount]. */
    private fun damageWorking(level: ServerLevel, villager: Villager, amount: Int) {
        val tool = Tools.working(villager).copy()
        if (tool.isEmpty) return
        // With no player, breaking the tool only empties the stack. That empty stack is then
        // stored as the working tool.
        tool.hurtAndBreak(amount, level, null) { }
        Tools.setWorking(villager, tool)
    }

    /** Whether [state] is a full composter (level 8) ready to give up its bone meal. */
    fun composterReady(state: BlockState): Boolean {
        if (state.block !is ComposterBlock) return false
        // Level 8 is the full composter's ready state, the only level that gives bone meal.
        return (state.getValue(ComposterBlock.LEVEL) as? Int) == 8
    }

    /**
     * Empty the ready [composter], yielding a single bone meal and resetting it to level 0.
     * Returns the bone meal, or [ItemStack.EMPTY] when the composter isn't ready.
     */
    fun takeBoneMeal(level: ServerLevel, composter: BlockPos): ItemStack {
        val state = level.getBlockState(composter)
        if (!composterReady(state)) return ItemStack.EMPTY
        level.setBlockAndUpdate(composter, state.setValue(ComposterBlock.LEVEL, 0))
        level.playSound(null, composter, SoundEvents.COMPOSTER_EMPTY, SoundSource.BLOCKS, 1f, 1f)
        return ItemStack(Items.BONE_MEAL)
    }

    /** Whether the villager carries anything tagged as compostable surplus. */
    fun hasSurplusSeed(villager: Villager): Boolean =
        villager.inventory.items.any { !it.isEmpty && it.`is`(VawTags.COMPOSTABLE_SURPLUS) }

    /**
     * Put one item of compostable surplus into the [composter], as long as it is below level 7.
     * Returns whether an item went in.
     */
    fun compost(level: ServerLevel, villager: Villager, composter: BlockPos): Boolean {
        val state = level.getBlockState(composter)
        if (state.block !is ComposterBlock) return false
        // At level 7 or above the composter takes no more items.
        if (state.getValue(ComposterBlock.LEVEL) >= 7) return false
        val inventory = villager.inventory
        for (slot in 0 until inventory.containerSize) {
            val item = inventory.getItem(slot)
            if (item.isEmpty || !item.`is`(VawTags.COMPOSTABLE_SURPLUS)) continue
            val one = item.copyWithCount(1)
            val before = state
            // insertItem shrinks `one` when it accepts it, so a stack still holding one item means
            // refusal.
            val after = ComposterBlock.insertItem(villager, state, level, one, composter)
            // The composter did not take the item.
            if (!one.isEmpty) return false
            // 1 when the level rose, 0 otherwise.
            level.levelEvent(1500, composter, if (after != before) 1 else 0)
            // Only now is the carried stack reduced, since the composter consumed the copy.
            item.shrink(1)
            inventory.setChanged()
            return true
        }
        return false
    }

    // --- crop husbandry ---

    /**
     * The next plant of [plants] to feed with bone meal, chosen by whether it can still grow and by
     * its [maturity], or null when there is nothing to grow.
     */
    fun boneMealTarget(level: ServerLevel, plants: List<BlockPos>): BlockPos? {
        return BoneMeal.nextTarget(plants, { canGrow(level, it) }) { maturity(level, it) }
    }

    private fun canGrow(level: ServerLevel, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        val block = state.block
        return block is BonemealableBlock && block.isValidBonemealTarget(level, pos, state, BonemealSource.INTERACTION)
    }

    private fun maturity(level: ServerLevel, pos: BlockPos): Int {
        // Only `CropBlock`s carry an age; every other block reports zero.
        val state = level.getBlockState(pos)
        val block = state.block
        // For example, a crop at age 3 ranks as 3, while any other bonemealable plant ranks as 0.
        return if (block is CropBlock) block.getAge(state) else 0
    }

    /** Grow the plant at [pos] with [boneMeal] through vanilla's bone meal handling. */
    fun useBoneMeal(level: ServerLevel, pos: BlockPos, boneMeal: ItemStack): Boolean {
        // Vanilla growCrop uses up one from boneMeal only when the plant actually grows.
        return BoneMealItem.growCrop(boneMeal, level, pos)
    }

    /** The block the crop grows as. */
    private fun blockOf(crop: CropEntry): Block? = blockNamed(crop.block)

    /** The block the crop is planted as, if it names one. */
    private fun plantedBlock(crop: CropEntry): Block? = crop.planted?.let { blockNamed(it) }

    /**
     * Air stands for an unknown id as well as real air, so both give null.
     */
    private fun blockNamed(id: String): Block? = Identifier.tryParse(id)?.let { BuiltInRegistries.BLOCK.getValue(it) }
        ?.takeUnless { it == Blocks.AIR }

    /**
     * A [LevelReader] that reports [state] at [at] and otherwise answers as [level] does, so a
     * survival check can see a plant that is not placed yet.
     */
    private class WithBlock(
        private val level: LevelReader,
        private val at: BlockPos,
        private val state: BlockState,
    ) : LevelReader by level {
        /**
         * Only block and fluid lookups see the pretend state. Every other query goes straight to
         * the real level.
         */
        override fun getBlockState(pos: BlockPos): BlockState =
            if (pos == at) state else level.getBlockState(pos)

        /**
         * The fluid comes from the pretend state, so a water-holding form reads as water at its
         * spot.
         */
        override fun getFluidState(pos: BlockPos): FluidState =
            if (pos == at) state.fluidState else level.getFluidState(pos)
    }
}
