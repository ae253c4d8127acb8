// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.VillagerProfession: only what this project uses (see README).
package net.minecraft.world.entity.npc.villager;

import com.google.common.collect.ImmutableSet;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.PoiTypeTags;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Block;

/**
 * A villager job: which POI counts as its job site (held, and when looking for one), the items it
 * asks for, extra POI blocks, the sound of its work (may be null) and its offers per level.
 * The game's professions register themselves in {@link BuiltInRegistries#VILLAGER_PROFESSION}
 * when this class loads; a job's site is the POI type with the job's own id.
 */
public record VillagerProfession(
    Component name,
    Predicate<Holder<PoiType>> heldJobSite,
    Predicate<Holder<PoiType>> acquirableJobSite,
    ImmutableSet<Item> requestedItems,
    ImmutableSet<Block> secondaryPoi,
    SoundEvent workSound,
    Int2ObjectMap<List<MerchantOffer>> trades
) {
    public static final ResourceKey<VillagerProfession> NONE = register("none", false, null);
    public static final ResourceKey<VillagerProfession> FARMER = register("farmer", true, null);
    public static final ResourceKey<VillagerProfession> LIBRARIAN = register("librarian", true, null);
    public static final ResourceKey<VillagerProfession> NITWIT = register("nitwit", false, null);

    static {
        register("armorer", true, null);
        register("butcher", true, SoundEvents.VILLAGER_WORK_BUTCHER);
        register("cartographer", true, null);
        register("cleric", true, null);
        register("fisherman", true, null);
        register("fletcher", true, null);
        register("leatherworker", true, null);
        register("mason", true, null);
        register("shepherd", true, null);
        register("toolsmith", true, null);
        register("weaponsmith", true, null);
    }

    /**
     * Registers a game profession. A job's sites are the POI type with its id; "none" looks for
     * any job site and holds none; a nitwit neither holds nor looks for one.
     */
    private static ResourceKey<VillagerProfession> register(String name, boolean job, SoundEvent workSound) {
        Identifier id = Identifier.withDefaultNamespace(name);
        ResourceKey<VillagerProfession> key = ResourceKey.create(Registries.VILLAGER_PROFESSION, id);
        Predicate<Holder<PoiType>> held;
        Predicate<Holder<PoiType>> acquirable;
        if (job) {
            ResourceKey<PoiType> site = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, id);
            held = holder -> holder.is(site);
            acquirable = held;
        } else {
            held = holder -> false;
            acquirable = name.equals("none") ? holder -> holder.is(PoiTypeTags.ACQUIRABLE_JOB_SITE) : held;
        }
        Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, key, new VillagerProfession(
            Component.translatable("entity.minecraft.villager." + name), held, acquirable,
            ImmutableSet.of(), ImmutableSet.of(), workSound, new Int2ObjectOpenHashMap<>()));
        return key;
    }
}
