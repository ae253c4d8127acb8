// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionBrewing: only what this project uses (see README).
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The brewing mixes: a potion plus an ingredient item brews another potion. */
public class PotionBrewing {
    private record Mix(Holder<Potion> from, Item ingredient, Holder<Potion> to) {}

    private final List<Mix> mixes = new ArrayList<>();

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

    /** Whether {@code stack} is the ingredient of any mix. */
    public boolean isIngredient(ItemStack stack) {
        for (Mix mix : mixes) {
            if (stack.is(mix.ingredient())) return true;
        }
        return false;
    }
}
