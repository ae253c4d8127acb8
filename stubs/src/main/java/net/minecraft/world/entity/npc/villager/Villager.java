// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.Villager: only what this project uses (see README).
package net.minecraft.world.entity.npc.villager;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.google.common.collect.ImmutableList;
import com.mojang.datafixers.util.Pair;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.AcquirePoi;
import net.minecraft.world.entity.ai.behavior.AssignProfessionFromJobSite;
import net.minecraft.world.entity.ai.behavior.GoToPotentialJobSite;
import net.minecraft.world.entity.ai.behavior.SetLookAndInteract;
import net.minecraft.world.entity.ai.behavior.SetWalkTargetFromBlockMemory;
import net.minecraft.world.entity.ai.behavior.SleepInBed;
import net.minecraft.world.entity.ai.behavior.TradeWithVillager;
import net.minecraft.world.entity.ai.behavior.VillagerMakeLove;
import net.minecraft.world.entity.ai.behavior.WakeUp;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.sensing.HurtBySensor;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

/**
 * A villager: its data (profession and level), a food level, its inventory and offers (from
 * {@link AbstractVillager}) and its brain, which senses its hurts, ticks in the villager's own server step and runs
 * the behaviours of the villager's schedule (see {@link #makeBrain}). It picks up the items the
 * villager_picks_up tag lists, while they fit in its inventory.
 */
public class Villager extends AbstractVillager {
    /** The foods a villager eats and how many food points each is worth. */
    public static final Map<Item, Integer> FOOD_POINTS = Map.of(Items.BREAD, 4, Items.CARROT, 1);

    /** Food points a villager wants to have (eaten or in its pockets) before it wants no more. */
    private static final int WANTED_FOOD = 12;
    /** How near another villager must stand for this one to meet it. */
    private static final int MEETING_RANGE = 4;
    /** How far a jobless villager looks for a job site. */
    private static final int JOB_SITE_RANGE = 48;

    private VillagerData villagerData;
    /** Protected, so the host can give it the accessor a mod's mixin would add. */
    protected int foodLevel;
    /** What senses its hurts for its brain, each step before the brain thinks. */
    private final HurtBySensor hurtBySensor = hurtBySensor();

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        this.villagerData = unemployed();
        setCanPickUpLoot(true);
    }

    /** A plains villager of no profession at level 1, as every villager starts. */
    private static VillagerData unemployed() {
        return new VillagerData(Holder.direct(VillagerType.PLAINS),
            BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.NONE), 1);
    }

    /**
     * A brain with the behaviours of the villager's schedule: always, a sleeper wakes when it is
     * no longer at rest; at a meeting and idle, it meets the villagers near it and trades with them,
     * and idle two that can breed make a child; at rest it walks to its home bed and lies down.
     * Always, too, a jobless grown one looks for a free job site, walks to the one it claims and,
     * beside it, takes it and its profession.
     */
    @Override
    protected Brain<?> makeBrain() {
        Brain<Villager> brain = new Brain<>();
        registerBrainGoals(brain);
        return brain;
    }

    private void registerBrainGoals(Brain<Villager> brain) {
        brain.addActivity(Activity.CORE, ImmutableList.of(Pair.of(0, new WakeUp())), Set.of(), Set.of());
        brain.addActivity(Activity.MEET, ImmutableList.of(
            Pair.of(2, new SetLookAndInteract(MEETING_RANGE)), Pair.of(3, tradeWithVillager())), Set.of(), Set.of());
        brain.addActivity(Activity.IDLE, ImmutableList.of(
            Pair.of(2, new SetLookAndInteract(MEETING_RANGE)), Pair.of(3, tradeWithVillager()),
            Pair.of(3, villagerMakeLove())), Set.of(), Set.of());
        brain.addActivity(Activity.REST, ImmutableList.of(
            Pair.of(2, SetWalkTargetFromBlockMemory.create(MemoryModuleType.HOME, 0.5f, 1)), Pair.of(3, sleepInBed())),
            Set.of(), Set.of());
        brain.addActivity(Activity.CORE, ImmutableList.of(Pair.of(1, AcquirePoi.create(JOB_SITE_RANGE)),
            Pair.of(1, goToPotentialJobSite()), Pair.of(1, new AssignProfessionFromJobSite())), Set.of(), Set.of());
    }

    /**
     * The brain's behaviours that mods hook into; a host that calls those hooks (mixins are not
     * applied) gives its own, each made anew per brain and activity.
     */
    protected SleepInBed sleepInBed() {
        return new SleepInBed();
    }

    protected VillagerMakeLove villagerMakeLove() {
        return new VillagerMakeLove();
    }

    protected TradeWithVillager tradeWithVillager() {
        return new TradeWithVillager();
    }

    protected GoToPotentialJobSite goToPotentialJobSite() {
        return new GoToPotentialJobSite(0.5f);
    }

    protected HurtBySensor hurtBySensor() {
        return new HurtBySensor();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Brain<Villager> getBrain() {
        return (Brain<Villager>) super.getBrain();
    }

    /** Its data; a brain made while the entity is being built (see LivingEntity) reads it before it is set. */
    public VillagerData getVillagerData() {
        return villagerData != null ? villagerData : unemployed();
    }

    /**
     * A new profession forgets the offers, to be made anew for it; a higher level (a level-up)
     * adds that level's offers to those made.
     */
    public void setVillagerData(VillagerData villagerData) {
        VillagerData old = getVillagerData();
        this.villagerData = villagerData;
        if (!old.profession().equals(villagerData.profession())) {
            offers = null;
        } else if (villagerData.level() > old.level() && offers != null && level() instanceof ServerLevel server) {
            updateTrades(server);
        }
    }

    /**
     * Adds the offers of its profession at its level, as the game does: two of the listings
     * {@link VillagerTrades} holds for them (all where there are fewer), each making its offer.
     */
    @Override
    protected void updateTrades(ServerLevel level) {
        VillagerData data = getVillagerData();
        Int2ObjectMap<VillagerTrades.ItemListing[]> byLevel = data.profession().unwrapKey().map(VillagerTrades.TRADES::get).orElse(null);
        VillagerTrades.ItemListing[] listings = byLevel == null ? null : byLevel.get(data.level());
        if (listings == null) return;
        List<VillagerTrades.ItemListing> left = new ArrayList<>(List.of(listings));
        for (int added = 0; added < 2 && !left.isEmpty(); ) {
            MerchantOffer offer = left.remove(getRandom().nextInt(left.size())).getOffer(level, this, getRandom());
            if (offer != null) {
                getOffers().add(offer);
                added++;
            }
        }
    }

    /** Makes its brain anew, as the game does when its profession changes: the old brain's memories, its behaviours afresh. */
    public void refreshBrain(ServerLevel level) {
        brain = getBrain().copyWithoutBehaviors();
        registerBrainGoals(getBrain());
    }

    /** Plays the sound of the villager's profession at work, if it has one. */
    public void playWorkSound() {
        SoundEvent sound = villagerData.profession().value().workSound();
        if (sound != null) {
            playSound(sound, 1.0f, 1.0f);
        }
    }

    /** Gives back the POI the memory points at (its ticket); the memory itself is kept. */
    public void releasePoi(MemoryModuleType<GlobalPos> memory) {
        if (!(level() instanceof ServerLevel here)) {
            return;
        }
        getBrain().getMemory(memory).ifPresent(pos -> {
            ServerLevel at = here.getServer().getLevel(pos.dimension());
            if (at != null) {
                at.getPoiManager().release(pos.pos());
            }
        });
    }

    /** The food it has eaten plus the food in its inventory, in points. */
    private int foodPoints() {
        int points = foodLevel;
        for (ItemStack stack : getInventory().getItems()) {
            Integer each = FOOD_POINTS.get(stack.getItem());
            if (each != null) {
                points += each * stack.getCount();
            }
        }
        return points;
    }

    /** Whether the food it has eaten plus the food in its inventory is still short of what it wants. */
    public boolean wantsMoreFood() {
        return foodPoints() < WANTED_FOOD;
    }

    /** Whether it has twice the food it wants, so that it can give some away. */
    public boolean hasExcessFood() {
        return foodPoints() >= 2 * WANTED_FOOD;
    }

    /** Grown and rested from breeding (age 0), awake, and not wanting more food. */
    public boolean canBreed() {
        return getAge() == 0 && !isSleeping() && !wantsMoreFood();
    }

    /** Uses up {@code points} of its food: the food it has eaten, then food from its inventory, eaten for it. */
    public void digestFood(int points) {
        for (ItemStack stack : getInventory().getItems()) {
            Integer each = FOOD_POINTS.get(stack.getItem());
            while (each != null && foodLevel < points && !stack.isEmpty()) {
                stack.shrink(1);
                foodLevel += each;
            }
        }
        foodLevel = Math.max(0, foodLevel - points);
    }

    @Override
    public boolean wantsToPickUp(ServerLevel level, ItemStack stack) {
        return stack.is(ItemTags.VILLAGER_PICKS_UP) && getInventory().canAddItem(stack);
    }

    @Override
    protected void pickUpItem(ServerLevel level, ItemEntity item) {
        ItemStack left = getInventory().addItem(item.getItem());
        if (left.isEmpty()) {
            item.discard();
        } else {
            item.setItem(left);
        }
    }

    @Override
    public void tick() {
        super.tick();
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        hurtBySensor.tick(level, this);
        getBrain().tick(level, this);
    }

    @Override
    public Villager getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return EntityType.VILLAGER.create(level, EntitySpawnReason.TRIGGERED);
    }
}
