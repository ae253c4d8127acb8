package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.config.AfterWorkConfig
import dev.garnorio.vaw.afterwork.logic.EveningShare
import dev.garnorio.vaw.api.KeepBackProvider
import dev.garnorio.vaw.attach.Cargo
import dev.garnorio.vaw.binding.BindingService
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.binding.Binding
import dev.garnorio.vaw.logic.profession.Profession
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.ItemTags
import net.minecraft.world.entity.ai.behavior.BehaviorUtils
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

object Cooks : KeepBackProvider {
    private val COOKS = setOf(Profession.BUTCHER, Profession.FISHERMAN, Profession.FARMER)

    /** Radius around a diner searched for food already lying on the ground. */
    const val THROWN_REACH = 1.5
    const val THROW_FROM = 3.0

    fun isCook(villager: Villager): Boolean =
        BindingService.professionOf(villager) in COOKS && BindingService.current(villager) is Binding.Bound

    //--- the agreed share -----------------------------------------------------------------------

    /** How much of this item the cook keeps back. */
    override fun keepsBack(villager: Villager, item: Item): Int {
        // Off a server level the cook keeps nothing back.
        val level = villager.level() as? ServerLevel ?: return 0
        return share(villager, level)[item] ?: 0
    }

    /** What this cook will hold at shift end, item by item. */
    fun share(villager: Villager, level: ServerLevel): Map<Item, Int> {
        val cap = AfterWorkConfig.get(AfterWorkConfig.DINNER_FOOD_KEPT)
        // A cap of zero or less turns the share off, even for cooks.
        if (cap <= 0 || !isCook(villager)) return emptyMap()

        val farmer = BindingService.professionOf(villager) == Profession.FARMER
        // A farmer's bread is left out of the share when the pantry at his job site takes it.
        val breadToChef = farmer && breadToChef(villager, level)

        val taken = HashMap<Item, Int>()
        val items = villager.inventory.items.mapNotNull { stack ->
            if (!keepable(level, stack, farmer) || (breadToChef && stack.`is`(Items.BREAD))) return@mapNotNull null
            // Cargo counts are what the cook carries for others, and they come off the first
            // matching stacks. With 10 carried carrots and stacks of 6 then 8, the first stack
            // gives 0 and leaves 4 to subtract, and the second gives 4.
            val bound = taken.getOrPut(stack.item) { Cargo.count(villager, stack.item) }
            val owned = stack.count - minOf(bound, stack.count)
            // This carries the unsubtracted remainder over to later stacks of the same item.
            taken[stack.item] = bound - (stack.count - owned)
            if (owned <= 0) null else id(stack.item) to owned
        }
        // The split works on registry ids, so this turns them back into items. Every stack of one
        // item gives the same id, so it does not matter which one is kept.
        val byId = villager.inventory.items.associate { id(it.item) to it.item }
        // getValue throws if the split returns an id that no inventory stack has.
        val shares = EveningShare.split(items, cap).mapKeys { byId.getValue(it.key) }

        // Only a farmer sets wheat aside, and only the wheat he does not carry for someone else.
        if (!farmer || breadToChef) return shares

        // Wheat carried for others is not his to bake. The clamp keeps a larger cargo count from
        // going negative.
        val wheat = villager.inventory.countItem(Items.WHEAT) - Cargo.count(villager, Items.WHEAT)
        val loaves = EveningShare.loaves(shares.values.sum(), cap, maxOf(0, wheat))
        // Three wheat make one loaf, so 2 loaves set aside 6 wheat. The bake step divides by the
        // same 3.
        return if (loaves > 0) shares + (Items.WHEAT to loaves * 3) else shares
    }

    /** Whether the pantry at this farmer's job site takes bread now. */
    private fun breadToChef(farmer: Villager, level: ServerLevel): Boolean {
        val site = BindingService.jobSite(farmer, level) ?: return false
        return WorkService.pantryTakes(level, site, ItemStack(Items.BREAD), level.gameTime)
    }

    /** Bakes the farmer's kept wheat into bread, dropping what does not fit in his inventory. */
    fun bake(villager: Villager, level: ServerLevel) {
        if (!isFarmer(villager)) return
        val wheat = share(villager, level)[Items.WHEAT] ?: 0
        val loaves = wheat / 3
        if (loaves <= 0) return

        // The wheat comes out before the bread goes in, so the loaves can use the slots the wheat
        // frees.
        villager.inventory.removeItemType(Items.WHEAT, loaves * 3)
        val left = villager.inventory.addItem(ItemStack(Items.BREAD, loaves))
        // Bread that does not fit is dropped at the farmer rather than lost.
        if (!left.isEmpty) villager.spawnAtLocation(level, left)
    }

    /** Cooks store at shift end; others store food only while bedtime breeding is on. */
    override fun storesAtShiftEnd(villager: Villager, stack: ItemStack): Boolean =
        isCook(villager) || (Foods.isFood(stack) && AfterWorkConfig.get(AfterWorkConfig.BEDTIME_BREEDING))

    /**
     * What enters the share.
     *
     * For a farmer, grown food that cooks on a campfire, is picked up by villagers or is ready to
     * eat; for the other cooks, food that cooks on a campfire.
     */
    private fun keepable(level: ServerLevel, stack: ItemStack, farmer: Boolean): Boolean {
        if (!Foods.isFood(stack)) return false
        return if (farmer) {
            grown(stack) && (Foods.cooksOnCampfire(level, stack) || stack.`is`(ItemTags.VILLAGER_PICKS_UP) || Foods.readyToEat(level, stack))
        } else {
            Foods.cooksOnCampfire(level, stack)
        }
    }

    /** Crop items and bread. */
    fun grown(stack: ItemStack): Boolean =
        stack.`is`(VawTags.CROP_ITEMS) || stack.`is`(Items.BREAD)

    /** Something in this cook's share that cooks on a campfire; null when there is none. */
    fun cookable(villager: Villager, level: ServerLevel): ItemStack? =
        share(villager, level).let { shares ->
            villager.inventory.items.firstOrNull { stack ->
                !stack.isEmpty && (shares[stack.item] ?: 0) > 0 && Foods.cooksOnCampfire(level, stack)
            }
        }

    /** The same, limited to food the diner eats once it is cooked. */
    fun cookableFor(cook: Villager, level: ServerLevel, diner: Villager): ItemStack? =
        share(cook, level).let { shares ->
            cook.inventory.items.firstOrNull { stack ->
                if (stack.isEmpty || (shares[stack.item] ?: 0) <= 0 || !Foods.cooksOnCampfire(level, stack)) return@firstOrNull false
                // With no campfire result the raw stack stands in, so the diner check still has an
                // item.
                val food = Foods.campfireResult(level, stack) ?: stack
                Foods.eats(diner, food)
            }
        }

    /**
     * A farmer throws the diner one item from his share, unless the diner is eating or food he
     * eats already lies near him.
     */
    fun throwTo(cook: Villager, level: ServerLevel, diner: Villager) {
        if (BindingService.professionOf(cook) != Profession.FARMER || Evening.isEating(diner)) return

        // If food the diner eats already lies within reach, nothing more is thrown.
        if (!FoodOnTheGround.near(level, diner.position(), THROWN_REACH)
                .any { Foods.eats(diner, it.item) }
        ) {
            throwable(cook, level, diner)?.let { slot ->
                BehaviorUtils.throwItem(cook, cook.inventory.removeItem(slot, 1), diner.position().add(0.0, 1.0, 0.0))
            }
        }
    }

    /** Slot of ready-to-eat food in the farmer's share that the diner eats; null when the diner carries food. */
    fun throwable(cook: Villager, level: ServerLevel, diner: Villager): Int? {
        if (BindingService.professionOf(cook) != Profession.FARMER || Evening.carriesFood(diner, level)) return null
        val shares = share(cook, level)
        // This scans by slot index because the slot is returned and later passed to removeItem.
        return with(cook.inventory) { (0 until containerSize).firstOrNull { slot ->
            val stack = getItem(slot)
            (shares[stack.item] ?: 0) > 0 && Foods.readyToEat(level, stack) && Foods.eats(diner, stack)
        } }
    }

    /** True for a cook who is a farmer. */
    fun isFarmer(villager: Villager): Boolean =
        isCook(villager) && BindingService.professionOf(villager) == Profession.FARMER

    /**
     * Slot of food in the farmer's share the villager eats and that villagers pick up or is ready
     * to eat; null when there is nothing to give.
     */
    fun shareable(farmer: Villager, level: ServerLevel, villager: Villager): Int? {
        if (!isFarmer(farmer)) return null
        val shares = share(farmer, level)
        return with(farmer.inventory) { (0 until containerSize).firstOrNull { slot ->
            val stack = getItem(slot)
            (shares[stack.item] ?: 0) > 0
                && (stack.`is`(ItemTags.VILLAGER_PICKS_UP) && Foods.isFood(stack) || Foods.readyToEat(level, stack))
                && Foods.eats(villager, stack)
        } }
    }

    /** Throws the villager one item from the farmer's [shareable] slot, if there is one. */
    fun shareWith(farmer: Villager, level: ServerLevel, villager: Villager) {
        shareable(farmer, level, villager)?.let { slot ->
            BehaviorUtils.throwItem(farmer, farmer.inventory.removeItem(slot, 1), villager.position().add(0.0, 1.0, 0.0))
        }
    }

    /**
     * Shares are keyed by this registry id string.
     */
    private fun id(item: Item): String = BuiltInRegistries.ITEM.getKey(item).toString()
}
