// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionContents: only what this project uses (see README).
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The item component of a potion: which potion it holds, if any, and any effects added on top.
 * Two contents are equal when they hold the same potion and the same added effects.
 */
public record PotionContents(Optional<Holder<Potion>> potion, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), List.of());

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion), List.of());
    }

    /** A stack of {@code item} holding {@code potion}. */
    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }

    /** Whether this holds that potion. */
    public boolean is(Holder<Potion> other) {
        return potion.isPresent() && potion.get().value() == other.value();
    }

    /** The potion's effects, then the added ones. */
    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> all = new ArrayList<>();
        potion.ifPresent(p -> all.addAll(p.value().getEffects()));
        all.addAll(customEffects);
        return all;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PotionContents other
            && Objects.equals(potion.map(Holder::value), other.potion.map(Holder::value))
            && customEffects.equals(other.customEffects);
    }

    @Override
    public int hashCode() {
        return Objects.hash(potion.map(Holder::value).orElse(null), customEffects);
    }
}
