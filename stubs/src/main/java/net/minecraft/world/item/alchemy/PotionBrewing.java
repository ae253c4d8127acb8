// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionBrewing: only what this project uses (see README).
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The brewing mixes: a potion plus an ingredient item brews another potion. */
public class PotionBrewing {
    private record Mix(Holder<Potion> from, Item ingredient, Holder<Potion> to) {}

    private final List<Mix> mixes = new ArrayList<>();

    /** The game's mixes the jobs brew: wart makes water awkward; melon or a ghast tear finishes awkward. */
    public static PotionBrewing bootstrap() {
        PotionBrewing brewing = new PotionBrewing();
        brewing.addMix(Potions.WATER, Items.NETHER_WART, Potions.AWKWARD);
        brewing.addMix(Potions.AWKWARD, Items.GLISTERING_MELON_SLICE, Potions.HEALING);
        brewing.addMix(Potions.AWKWARD, Items.GHAST_TEAR, Potions.REGENERATION);
        return brewing;
    }

    /** Adds the mix {@code from} + {@code ingredient} = {@code to}. */
    public void addMix(Holder<Potion> from, Item ingredient, Holder<Potion> to) {
        mixes.add(new Mix(from, ingredient, to));
    }

    /** Whether {@code ingredient} brews the potion in {@code input} into another. */
    public boolean hasMix(ItemStack input, ItemStack ingredient) {
        if (input.isEmpty() || ingredient.isEmpty()) return false;
        PotionContents contents = input.get(DataComponents.POTION_CONTENTS);
        if (contents == null) return false;
        for (Mix mix : mixes) {
            if (ingredient.is(mix.ingredient()) && contents.is(mix.from())) return true;
        }
        return false;
    }

    /**
     * The bottle {@code ingredient} brews {@code potion} into: a copy holding the mix's potion, or
     * {@code potion} itself when no mix takes the two.
     */
    public ItemStack mix(ItemStack ingredient, ItemStack potion) {
        if (potion.isEmpty() || ingredient.isEmpty()) return potion;
        PotionContents contents = potion.get(DataComponents.POTION_CONTENTS);
        if (contents == null) return potion;
        for (Mix mix : mixes) {
            if (!ingredient.is(mix.ingredient()) || !contents.is(mix.from())) continue;
            ItemStack brewed = potion.copy();
            brewed.set(DataComponents.POTION_CONTENTS, new PotionContents(mix.to()));
            return brewed;
        }
        return potion;
    }

    /** Whether {@code stack} is the ingredient of any mix. */
    public boolean isIngredient(ItemStack stack) {
        for (Mix mix : mixes) {
            if (stack.is(mix.ingredient())) return true;
        }
        return false;
    }
}
