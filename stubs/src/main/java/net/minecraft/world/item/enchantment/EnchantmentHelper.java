// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper: only what this project uses (see README).
package net.minecraft.world.item.enchantment;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Reads and writes the enchantments on stacks. */
public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /** Puts {@code enchantments} on the stack: stored on an enchanted book, applied on anything else. */
    public static void setEnchantments(ItemStack stack, ItemEnchantments enchantments) {
        if (stack.is(Items.ENCHANTED_BOOK)) {
            stack.set(DataComponents.STORED_ENCHANTMENTS, enchantments);
        } else {
            stack.set(DataComponents.ENCHANTMENTS, enchantments);
        }
    }

    /** Seconds the rod's enchantments take off the wait for a bite. */
    public static float getFishingTimeReduction(ServerLevel level, ItemStack rod, Entity fisher) {
        float seconds = 0;
        for (Map.Entry<Holder<Enchantment>, Integer> entry : applied(rod).entrySet()) {
            seconds += entry.getKey().value().fishingTimeReductionPerLevel() * entry.getValue();
        }
        return seconds;
    }

    /** The luck the rod's enchantments add to the catch. */
    public static float getFishingLuckBonus(ServerLevel level, ItemStack rod, Entity fisher) {
        float luck = 0;
        for (Map.Entry<Holder<Enchantment>, Integer> entry : applied(rod).entrySet()) {
            luck += entry.getKey().value().fishingLuckBonusPerLevel() * entry.getValue();
        }
        return luck;
    }

    private static ItemEnchantments applied(ItemStack stack) {
        ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
        return enchantments == null ? ItemEnchantments.EMPTY : enchantments;
    }
}
