// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.VillagerTrades: only what this project uses (see README).
package net.minecraft.world.entity.npc.villager;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * The game's trades: for each profession and level, the listings a villager's offers are made from.
 * Only those the jobs read are here: the librarian's enchanted book, which it sells at levels 1 to 4.
 */
public final class VillagerTrades {
    private VillagerTrades() {}

    public static final Map<ResourceKey<VillagerProfession>, Int2ObjectMap<ItemListing[]>> TRADES = Map.of(
        VillagerProfession.LIBRARIAN, new Int2ObjectOpenHashMap<>(Map.of(
            1, new ItemListing[] {new EnchantBookForEmeralds(1)},
            2, new ItemListing[] {new EnchantBookForEmeralds(5)},
            3, new ItemListing[] {new EnchantBookForEmeralds(10)},
            4, new ItemListing[] {new EnchantBookForEmeralds(15)})));

    /** Makes one offer for a trader; null when it can make none. */
    public interface ItemListing {
        MerchantOffer getOffer(ServerLevel level, Entity trader, RandomSource random);
    }

    /**
     * A book of one enchantment the {@code #minecraft:tradeable} tag of the level's enchantments holds,
     * at a level up to its highest, for emeralds (more for a higher level) and a book.
     */
    public static class EnchantBookForEmeralds implements ItemListing {
        private static final TagKey<Enchantment> TRADEABLE = TagKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace("tradeable"));
        private final int villagerXp;

        public EnchantBookForEmeralds(int villagerXp) {
            this.villagerXp = villagerXp;
        }

        @Override
        public MerchantOffer getOffer(ServerLevel level, Entity trader, RandomSource random) {
            List<Holder<Enchantment>> tradeable = new ArrayList<>();
            level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getTagOrEmpty(TRADEABLE).forEach(tradeable::add);
            if (tradeable.isEmpty()) return null;
            Holder<Enchantment> enchantment = tradeable.get(random.nextInt(tradeable.size()));
            int enchantmentLevel = 1 + random.nextInt(enchantment.value().maxLevel());
            ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
            EnchantmentHelper.setEnchantments(book, new ItemEnchantments(Map.of(enchantment, enchantmentLevel)));
            int emeralds = Math.min(64, 5 * enchantmentLevel + 1 + random.nextInt(10));
            return new MerchantOffer(new ItemCost(Items.EMERALD, emeralds), Optional.of(new ItemCost(Items.BOOK, 1)), book, 0, 12, villagerXp, 0.2f);
        }
    }
}
