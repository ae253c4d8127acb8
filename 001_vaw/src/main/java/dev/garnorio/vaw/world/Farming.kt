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
import net.minecraft.core.component.DataComponents
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.tags.ItemTags
import net.minecraft.tags.TagKey
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.BoneMealItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.LevelReader
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.BonemealableBlock
import net.minecraft.world.level.block.ComposterBlock
import net.minecraft.world.level.block.CropBlock
import net.minecraft.world.level.block.FarmlandBlock
import net.minecraft.world.level.block.LevelEvent
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.IntegerProperty
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.shapes.CollisionContext

/** The grounds work: planting, harvesting and tilling with real block operations. */
object Farming {
    /**
     * Harvest the crop at `plant` according to its mode. With `breaks`,
     * the plant is broken and replanted whatever the mode says.
     */
    fun harvest(
        level: ServerLevel, villager: Villager, plant: BlockPos, crop: CropEntry, breaks: Boolean = false,
    ): List<ItemStack> {
        // `breaks` overrides the mode, including BASE.
        if (breaks) return replant(level, villager, plant, crop)
        return when (crop.mode) {
            CropMode.PICK_IN_PLACE -> pickWith(level, villager, plant, crop)
            CropMode.BREAK_PRODUCE ->
                if (crop.stacking) breakColumn(level, villager, plant, crop)
                else breakOne(level, villager, plant)
            CropMode.BREAK_AND_REPLANT -> replant(level, villager, plant, crop)
            // Base crops are never harvested here and yield nothing.
            CropMode.BASE -> emptyList()
        }
    }

    /** Pluck the crop via the picking engine, hand swing included. */
    private fun pickWith(level: ServerLevel, villager: Villager, plant: BlockPos, crop: CropEntry): List<ItemStack> {
        // A failed pick returns early, so the villager neither swings nor wears the tool.
        val drops = Picking.pick(level, plant, villager, crop) ?: return emptyList()
        Tools.swing(villager)
        damageWorking(level, villager, 1)
        return drops
    }

    private fun replant(level: ServerLevel, villager: Villager, plant: BlockPos, crop: CropEntry): List<ItemStack> {
        val drops = breakOne(level, villager, plant)
        // Only the seed item found among the drops can be replanted; when none dropped, or the
        // crop has no seed, the drops come back unchanged.
        val produce = crop.seed?.let(::itemOf)?.let { drops.find { d -> d.`is`(it) } } ?: return drops
        val blockState = blockState(crop) ?: return drops
        if (!FieldScan.roomFor(level, plant, false)) return drops
        // One seed from the drops goes back into the ground.
        produce.shrink(1)
        level.setBlockAndUpdate(plant, blockState)
        // `produce` is shrunk in place inside `drops`, so a single dropped seed leaves an empty
        // stack that must be filtered out here.
        return drops.filterNot { it.isEmpty }
    }

    /** Break every segment above `base`, top first. */
    private fun breakColumn(level: ServerLevel, villager: Villager, base: BlockPos, crop: CropEntry): List<ItemStack> {
        // Starts one above `base`, so the base segment stays in place. It collects upward only
        // while the block id matches `crop.block`, up to MAX_SEGMENTS, then reverses so each
        // segment is removed while the one below still supports it.
        val above = generateSequence(base.above()) { it.above() }
            .takeWhile { BuiltInRegistries.BLOCK.getKey(level.getBlockState(it).block).toString() == crop.block }
            .take(MAX_SEGMENTS)
            .toList()
            .asReversed()
        return above.flatMap { breakOne(level, villager, it) }
    }

    private fun breakOne(level: ServerLevel, villager: Villager, pos: BlockPos): List<ItemStack> {
        val state = level.getBlockState(pos)
        if (state.isAir) return emptyList()
        // Drops are computed before removal, from the live state and the held tool.
        val drops = Block.getDrops(state, level, pos, level.getBlockEntity(pos), villager, Tools.working(villager))
        Tools.swing(villager)
        wear(level, villager, state, pos)
        level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state))
        level.removeBlock(pos, false)
        return drops
    }

    /**
     * Wear the tool as mining the block would; a knife the block did not
     * wear still loses one point of durability.
     */
    private fun wear(level: ServerLevel, villager: Villager, state: BlockState, pos: BlockPos) {
        // Works on a copy and hands it back through setWorking, which also happens when the tool
        // breaks and the copy empties.
        val held = Tools.working(villager).copy()
        if (held.isEmpty) return
        val before = held.damageValue
        held.getItem().mineBlock(held, level, state, pos, villager)
        // mineBlock may leave the damage unchanged; in that case only a stack in a knife tag loses
        // a point.
        if (held.damageValue == before && KNIVES.any { held.`is`(it) }) {
            held.hurtAndBreak(1, level, null) {}
        }
        Tools.setWorking(villager, held)
    }

    /**
     * The replanting crop whose `seed` this stack is, when fields grow it.
     * When several match, the last one wins.
     */
    fun cropForSeed(stack: ItemStack): CropEntry? {
        if (stack.isEmpty) return null
        val seed = stack.item.id
        // "Last" follows the iteration order of the crop map.
        return VawData.CROPS.entries.values
            .filter { it.mode == CropMode.BREAK_AND_REPLANT && it.seed == seed }
            .filter { FieldScan.enabled(it) }
            .lastOrNull()
    }

    /**
     * The non-replanting crop whose `seed` this stack is, when fields grow it.
     * Respects the `plantPerennials` switch.
     */
    fun cropForCutting(stack: ItemStack, perennials: Boolean = CoreConfig.get(CoreConfig.PLANT_PERENNIALS)): CropEntry? {
        // With perennials off, no stack maps to a cutting crop.
        if (stack.isEmpty || !perennials) return null
        val seed = stack.item.id
        return VawData.CROPS.entries.values
            .filter { it.mode != CropMode.BREAK_AND_REPLANT && it.seed == seed }
            .filter { FieldScan.enabled(it) }
            .lastOrNull()
    }

    /**
     * Every enabled crop sown from `seed`: the replanting ones, plus the
     * others when `perennials` is set.
     */
    fun cropsForSeed(seed: String, perennials: Boolean = CoreConfig.get(CoreConfig.PLANT_PERENNIALS)): List<CropEntry> =
        VawData.CROPS.entries.values.filter {
            // Non-replanting crops pass only when `perennials` is set.
            it.seed == seed && FieldScan.enabled(it) && (it.mode == CropMode.BREAK_AND_REPLANT || perennials)
        }

    /** Whether the farmer can sow `crop` on this `ground`. */
    fun sowsOn(level: ServerLevel, crop: CropEntry, ground: BlockPos, sower: LivingEntity): Boolean =
        crop.mode == CropMode.BREAK_AND_REPLANT || spotFor(level, crop, ground, sower) != null

    /**
     * The recipe behind a seed item, from the farmer's pockets, when it
     * takes exactly one input item. `only` restricts the inputs to one slot.
     */
    fun seedRecipe(level: ServerLevel, villager: Villager, seed: Item, only: Int? = null): Crafting.Plan? {
        // A snapshot of the pockets; the slot numbers handed to the lambda index this list.
        val pockets = villager.inventory.items.toList()
        fun plan(inedible: Boolean) =
            Crafting.plan(level, seed, pockets) { usableSeedCount(pockets, only, it, inedible) }
        // Try inedible crop items first, then allow food.
        val plan = plan(inedible = true) ?: plan(inedible = false) ?: return null
        // A plan is used only when its inputs total exactly one item; for example, a plan taking
        // two items from one slot is rejected.
        return plan.takes.takeIf { it.values.sum() == 1 }?.let { plan }
    }

    private fun usableSeedCount(carried: List<ItemStack>, only: Int?, slot: Int, inedible: Boolean): Int {
        val stack = carried[slot]
        // The whole stack counts, but only in the `only` slot when it is given. On the inedible
        // pass, items with a food component count as zero.
        return if ((only == null || slot == only) && stack.`is`(VawTags.CROP_ITEMS) &&
            (!inedible || !stack.has(DataComponents.FOOD))) stack.count else 0
    }

    /**
     * Plant one seed of `crop` by `seed` on `ground` from the villager's
     * inventory. Returns whether a seed went in the ground.
     */
    fun sow(level: ServerLevel, villager: Villager, ground: BlockPos, crop: CropEntry, seed: Item): Boolean {
        val inventory = villager.inventory
        // The first slot holding `seed` is chosen, but it is shrunk only after the block is
        // placed, so every failure leaves the inventory untouched.
        val slot = (0 until inventory.containerSize)
            .firstOrNull { inventory.getItem(it).`is`(seed) } ?: return false
        val state = blockState(crop) ?: return false

        // On farmland the villager does not count as blocking its own spot.
        val sower = villager.takeIf { level.getBlockState(ground).block is FarmlandBlock }
        // Only BREAK_AND_REPLANT skips `spotFor`; it needs nothing more than air above `ground`.
        val spot = when (crop.mode) {
            // replanting crops go straight into the air block above
            CropMode.BREAK_AND_REPLANT -> ground.above().takeIf { level.getBlockState(it).isAir }
            else -> spotFor(level, crop, ground, sower)
        } ?: return false

        level.setBlockAndUpdate(spot, state)
        level.playSound(null, spot, state.soundType.placeSound, SoundSource.BLOCKS, 1f, 1f)
        inventory.getItem(slot).shrink(1)
        inventory.setChanged()
        return true
    }

    /**
     * Whether this crop can be planted on `ground` at all - room, the right
     * soil, and every neighbour surviving it.
     */
    fun stands(level: ServerLevel, crop: CropEntry, ground: BlockPos, passingThrough: Boolean = false): Boolean =
        spotFor(level, crop, ground, null, passingThrough) != null

    /**
     * Where this crop would actually stand for `ground`: the air block above
     * it, or the water source itself when the crop grows beside its own kind.
     * The spot needs the right soil below, must let the plant survive, spare
     * its neighbours and leave room; unless `passingThrough`, it must also be
     * unobstructed and free of living entities other than `sower`.
     */
    fun spotFor(
        level: ServerLevel, crop: CropEntry, ground: BlockPos, sower: LivingEntity? = null, passingThrough: Boolean = false,
    ): BlockPos? {
        val state = blockState(crop) ?: return null
        val above = ground.above()
        // The air block above is listed first, so it wins over the water source when both qualify.
        val floor = buildList {
            if (level.getBlockState(above).isAir) add(above)
            if (level.getBlockState(ground).`is`(Blocks.WATER) && level.getFluidState(ground).isSource &&
                besideOwnKind(level, crop, ground)) add(ground)
        }
        return floor.firstOrNull { spot ->
            onSoil(level, crop, spot.below()) &&
                state.canSurvive(level, spot) &&
                (passingThrough || level.isUnobstructed(state, spot, CollisionContext.empty())) &&
                (passingThrough || level.getEntitiesOfClass(LivingEntity::class.java, AABB(spot)) { it != sower }.isEmpty()) &&
                FieldRules.sparesNeighbours(spot.toPos(), forms(crop)) { at, form ->
                    survives(level, at.toBlockPos(), spot, form)
                } &&
                FieldScan.roomFor(level, spot, forms(crop).any { it.`is`(VawTags.KEEP_CLEAR_AROUND) })
        }
    }

    /**
     * Whether `ground` is the crop's soil: a block id, or a block tag with a
     * leading `#`. Any ground passes when the crop names no soil.
     */
    private fun onSoil(level: ServerLevel, crop: CropEntry, ground: BlockPos): Boolean {
        val state = level.getBlockState(ground)
        crop.soil?.let {
            if (it.startsWith("#")) {
                // A tag is written as "#namespace:path"; an unparseable tag name means no soil
                // matches.
                val id = Identifier.tryParse(it.drop(1)) ?: return false
                return state.`is`(TagKey.create(Registries.BLOCK, id))
            }
            return BuiltInRegistries.BLOCK.getKey(state.block).toString() == it
        }
        return true
    }

    private fun besideOwnKind(level: ServerLevel, crop: CropEntry, spot: BlockPos) =
        FieldRules.ring(spot.toPos()).any { at ->
            val near = at.toBlockPos()
            // Unloaded neighbours are never read and do not count as the crop's own kind.
            level.isLoaded(near) && BuiltInRegistries.BLOCK.getKey(level.getBlockState(near).block).toString() == crop.block
        }

    /** The growing forms of a crop's planting. */
    private fun forms(crop: CropEntry): List<BlockState> =
        listOfNotNull(plantedBlock(crop), blockOf(crop)).distinct().map { it.defaultBlockState() }

    /**
     * Whether the block at `at` would still survive with `form` standing at
     * `spot`. Unloaded and empty positions always pass.
     */
    private fun survives(level: ServerLevel, at: BlockPos, spot: BlockPos, form: BlockState?): Boolean {
        // An unloaded neighbour is not read and counts as surviving.
        if (!level.isLoaded(at)) return true
        val state = level.getBlockState(at)
        if (state.isAir) return true
        // With a form, the check sees `form` at `spot` through WithBlock instead of the real block
        // there.
        return state.canSurvive(if (form == null) level else WithBlock(level, spot, form), at)
    }

    /** The block the crop is planted and grows as. */
    fun blockState(crop: CropEntry): BlockState? = (plantedBlock(crop) ?: blockOf(crop))?.defaultBlockState()

    /**
     * Till `ground` when the hand holds a hoe and a tillable entry matches
     * the block; the highest-priority entry wins.
     */
    fun till(level: ServerLevel, villager: Villager, ground: BlockPos): Boolean {
        if (!Tools.working(villager).`is`(ItemTags.HOES)) return false
        val soil = BuiltInRegistries.BLOCK.getKey(level.getBlockState(ground).block).toString()
        // On equal priority, maxByOrNull keeps the first entry in map order.
        val entry = VawData.TILLABLES.entries.values
            .filter { it.source == soil }
            .maxByOrNull { it.priority } ?: return false
        val result = Identifier.tryParse(entry.result)
            ?.let { BuiltInRegistries.BLOCK.getValue(it) } ?: return false
        // An unknown id resolves to the block registry's default, air, so this also rejects names
        // that match no block.
        if (result == Blocks.AIR) return false
        level.setBlockAndUpdate(ground, result.defaultBlockState())
        // The sound is centred on the tilled block.
        level.playSound(null, ground.x + 0.5, ground.y + 0.5, ground.z + 0.5, SoundEvents.HOE_TILL, SoundSource.BLOCKS, 1f, 1f)
        Tools.swing(villager)
        damageWorking(level, villager, 1)
        return true
    }

    /** Damage the tool in the working hand by `amount`. */
    private fun damageWorking(level: ServerLevel, villager: Villager, amount: Int) {
        val held = Tools.working(villager).copy()
        if (held.isEmpty) return
        held.hurtAndBreak(amount, level, null) {}
        Tools.setWorking(villager, held)
    }

    /* Composter. Its fill level lives in the block state. */

    fun isComposter(state: BlockState) = state.block is ComposterBlock

    /**
     * Level 8 is a full composter holding bone meal.
     */
    fun composterReady(state: BlockState) =
        state.block is ComposterBlock && state.getValue(ComposterBlock.LEVEL) == 8

    /**
     * Level 7 is a full composter still turning into bone meal.
     */
    fun composterTurning(state: BlockState) =
        state.block is ComposterBlock && state.getValue(ComposterBlock.LEVEL) == 7

    /** Take the bone meal out of a full composter, emptying it. */
    fun takeBoneMeal(level: ServerLevel, composter: BlockPos): ItemStack {
        val state = level.getBlockState(composter)
        if (!composterReady(state)) return ItemStack.EMPTY
        // Emptying resets the level to 0 and always yields exactly one bone meal.
        level.setBlockAndUpdate(composter, state.setValue(ComposterBlock.LEVEL, 0))
        level.playSound(null, composter, SoundEvents.COMPOSTER_EMPTY, SoundSource.BLOCKS, 1f, 1f)
        return ItemStack(Items.BONE_MEAL)
    }

    /**
     * Put one `seed` tagged as compostable surplus into the composter from
     * the inventory. Returns whether one went in.
     */
    fun compost(level: ServerLevel, villager: Villager, composter: BlockPos, seed: Item): Boolean {
        val state = level.getBlockState(composter)
        // Levels 7 and 8 take no more input: 7 is turning, 8 holds bone meal.
        if (state.block !is ComposterBlock || state.getValue(ComposterBlock.LEVEL) >= 7) return false
        val inventory = villager.inventory
        for (slot in 0 until inventory.containerSize) {
            val stack = inventory.getItem(slot)
            if (stack.isEmpty || !stack.`is`(seed) || !stack.`is`(VawTags.COMPOSTABLE_SURPLUS)) continue
            // Offer a single copy; if it is left untouched the composter refused it.
            val offered = stack.copyWithCount(1)
            // insertItem shrinks `offered` only when the composter accepts it. The returned state
            // can equal `state` when the item was used up without raising the level.
            val filled = ComposterBlock.insertItem(villager, state, level, offered, composter)
            if (!offered.isEmpty) return false
            // The event data is 1 when the fill level rose and 0 when the item was consumed
            // without raising it.
            level.levelEvent(LevelEvent.COMPOSTER_FILL, composter, if (filled != state) 1 else 0)
            stack.shrink(1)
            inventory.setChanged()
            return true
        }
        return false
    }

    /** The plant to feed next, chosen from whether each can grow and how mature it is. */
    fun boneMealTarget(level: ServerLevel, plants: List<BlockPos>): BlockPos? =
        BoneMeal.nextTarget(plants, { canGrow(level, it) }, { maturity(level, it) })

    private fun canGrow(level: ServerLevel, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        val block = state.block as? BonemealableBlock ?: return false
        return block.isValidBonemealTarget(level, pos, state)
    }

    private fun maturity(level: ServerLevel, pos: BlockPos): Int {
        val state = level.getBlockState(pos)
        (state.block as? CropBlock)?.let { return it.getAge(state) }
        // Blocks that are not CropBlock fall back to an integer property named "age"; without one,
        // maturity is 0.
        val age = state.properties.find { it.name == "age" } as? IntegerProperty
            ?: return 0
        return state.getValue(age)
    }

    /** Feed one crop a bone meal. */
    fun useBoneMeal(level: ServerLevel, pos: BlockPos, boneMeal: ItemStack): Boolean =
        BoneMealItem.growCrop(boneMeal, level, pos)

    private fun blockOf(crop: CropEntry) = blockNamed(crop.block)

    /** The block a cutting is struck into. */
    private fun plantedBlock(crop: CropEntry) = crop.planted?.let(::blockNamed)

    /**
     * As in `till`, air stands for an unknown id and is turned into null.
     */
    private fun blockNamed(id: String) = Identifier.tryParse(id)?.let { BuiltInRegistries.BLOCK.getValue(it) }
        ?.takeIf { it != Blocks.AIR }

    /** A level view that shows `state` at `at` and defers everything else to `level`. */
    private class WithBlock(
        private val level: LevelReader, private val at: BlockPos, private val state: BlockState,
    ) : LevelReader by level {
        override fun getBlockState(pos: BlockPos) = if (pos == at) state else level.getBlockState(pos)
        /**
         * The fluid is substituted too, so a waterlogged form is seen with its water.
         */
        override fun getFluidState(pos: BlockPos) = if (pos == at) state.fluidState else level.getFluidState(pos)
    }

    private const val MAX_SEGMENTS = 32

    private val KNIVES = listOf("c:tools/knife", "farmersdelight:tools/knives")
        .map { TagKey.create(Registries.ITEM, Identifier.parse(it)) }

    /**
     * 20 ticks, which is one second at the normal 20 ticks per second.
     */
    const val COMPOSTER_TURN_TICKS = 20L
}
