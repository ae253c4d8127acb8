// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment: only what this project uses (see README).
package net.minecraft.world.item.enchantment;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * An enchantment, by what each of its levels adds: seconds off the wait for a fish to bite, and
 * luck for the fishing catch; and the items it can go on. Other effects are not modelled.
 */
public record Enchantment(float fishingTimeReductionPerLevel, int fishingLuckBonusPerLevel, TagKey<Item> supportedItems) {
    /** Whether this enchantment can go on {@code stack}. */
    public boolean canEnchant(ItemStack stack) {
        return stack.is(supportedItems);
    }
}
