// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: only what this project uses (see README).
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKeySet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * An entity with health, equipment (one stack per slot), a brain (its memories) and an arm that
 * swings. The public rotation and swing fields are read and written directly.
 */
public abstract class LivingEntity extends Entity {
    /** What a death roll of the entity's loot table is told: where it died. */
    private static final ContextKeySet DEATH_LOOT = new ContextKeySet.Builder()
        .required(LootContextParams.ORIGIN)
        .build();

    /** Ticks of grace a hurt gives: in the first half of them only a harder hit hurts. */
    private static final int INVULNERABLE_TICKS = 20;
    /** Ticks a hurt is remembered as the last one. */
    private static final int LAST_HURT_TICKS = 40;
    /** A slot saved by its name, as {@code "mainhand"} or {@code "head"}. */
    private static final Codec<EquipmentSlot> SLOT_CODEC =
        Codec.STRING.xmap(name -> EquipmentSlot.valueOf(name.toUpperCase(Locale.ROOT)), slot -> slot.name().toLowerCase(Locale.ROOT));

    private float health;
    /** The grace left after the last hurt, in ticks. */
    public int invulnerableTime;
    /** The damage of the hit that started the grace. */
    protected float lastHurt;
    private DamageSource lastDamageSource;
    private int lastDamageStamp;
    /** The lasting effects on the entity, each with the ticks it has left. */
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** The equipment as it was when changes were last looked for. */
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private BlockPos sleepingPos;
    protected Brain<?> brain;

    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm;
    public float attackAnim;
    public float oAttackAnim;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
        this.brain = makeBrain();
    }

    protected Brain<?> makeBrain() {
        return new Brain<>();
    }

    public Brain<?> getBrain() {
        return brain;
    }

    // ---- health

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Mth.clamp(health, 0.0f, getMaxHealth());
    }

    public float getMaxHealth() {
        return 20.0f;
    }

    public void heal(float amount) {
        if (health > 0.0f) {
            setHealth(health + amount);
        }
    }

    /**
     * Takes on an effect: instant health heals at once, 4 points per level; a lasting effect stays
     * until it wears off, unless one of the kind already on is stronger, or as strong and longer.
     */
    public boolean addEffect(MobEffectInstance effect) {
        if (effect.is(MobEffects.INSTANT_HEALTH)) {
            heal(4 << effect.getAmplifier());
            return true;
        }
        MobEffectInstance old = activeEffects.get(effect.getEffect().value());
        if (old != null && (old.getAmplifier() > effect.getAmplifier()
                || old.getAmplifier() == effect.getAmplifier() && old.getDuration() >= effect.getDuration())) {
            return false;
        }
        activeEffects.put(effect.getEffect().value(), effect);
        return true;
    }

    /** One tick of the lasting effects: regeneration heals a point every 50 ticks (halved per level above I). */
    private void tickEffects() {
        for (Iterator<Map.Entry<MobEffect, MobEffectInstance>> it = activeEffects.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<MobEffect, MobEffectInstance> entry = it.next();
            MobEffectInstance effect = entry.getValue();
            int left = effect.getDuration();
            int interval = 50 >> effect.getAmplifier();
            if (effect.is(MobEffects.REGENERATION) && (interval <= 0 || left % interval == 0)) heal(1.0f);
            if (left <= 1) it.remove();
            else entry.setValue(new MobEffectInstance(effect.getEffect(), left - 1, effect.getAmplifier()));
        }
    }

    public boolean isDeadOrDying() {
        return health <= 0.0f;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && !isDeadOrDying();
    }

    /** Whether others may pick this entity as a target. */
    public boolean canBeSeenAsEnemy() {
        return isAlive();
    }

    /**
     * Takes damage. Fabric's ALLOW_DAMAGE listeners may refuse it; in the first half of the grace
     * after a hurt only a harder hit hurts, by what it adds; otherwise the armour is hurt
     * ({@link #hurtArmor}) and takes its share (the game's armour formula, with no toughness), the
     * hit is the last one and the brain remembers it (HURT_BY), health goes down, and at zero
     * health the entity dies.
     */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || isDeadOrDying()) {
            return false;
        }
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) {
            return false;
        }
        float dealt = amount;
        if (invulnerableTime > INVULNERABLE_TICKS / 2) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
        } else {
            invulnerableTime = INVULNERABLE_TICKS;
        }
        lastHurt = amount;
        hurtArmor(source, dealt);
        float armour = (float) getAttributeValue(Attributes.ARMOR);
        dealt *= 1.0f - Mth.clamp(armour - dealt / 2.0f, armour / 5.0f, 20.0f) / 25.0f;
        lastDamageSource = source;
        lastDamageStamp = tickCount;
        getBrain().setMemory(MemoryModuleType.HURT_BY, source);
        setHealth(health - dealt);
        if (isDeadOrDying()) {
            die(level, source);
        }
        return true;
    }

    /** What hurt it last, for {@link #LAST_HURT_TICKS} ticks after; then null. */
    public DamageSource getLastDamageSource() {
        return tickCount - lastDamageStamp <= LAST_HURT_TICKS ? lastDamageSource : null;
    }

    /** Wears the armour by a hit of {@code damage}; the game's mobs do not wear theirs out, so nothing here. */
    protected void hurtArmor(DamageSource source, float damage) {
    }

    /** Wears the armour worn in each of {@code slots} by a quarter of {@code damage}, at least a point. */
    protected void doHurtEquipment(DamageSource source, float damage, EquipmentSlot... slots) {
        if (damage <= 0.0f) return;
        int wear = Math.max(1, (int) (damage / 4.0f));
        for (EquipmentSlot slot : slots) {
            ItemStack worn = getItemBySlot(slot);
            Equippable equippable = worn.get(DataComponents.EQUIPPABLE);
            if (equippable != null && equippable.slot() == slot) worn.hurtAndBreak(wear, this, slot);
        }
    }

    /**
     * Dies, unless its killer makes something else of it ({@link #killedEntity}): drops the death
     * loot, tells Fabric's AFTER_DEATH listeners, and leaves the world.
     */
    protected void die(ServerLevel level, DamageSource source) {
        if (source.getEntity() instanceof LivingEntity killer && !killer.killedEntity(level, this, source)) {
            return;
        }
        dropFromLootTable(level, source, false);
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        discard();
    }

    /** Told that it killed {@code entity}; false when that one does not die after all (it became something else). */
    public boolean killedEntity(ServerLevel level, LivingEntity entity, DamageSource source) {
        return true;
    }

    /** The loot table this entity drops from when it dies. */
    public Optional<ResourceKey<LootTable>> getLootTable() {
        return getType().getDefaultLootTable();
    }

    /** Drops this entity's death loot where it stands. */
    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKilled) {
        getLootTable().ifPresent(table -> dropFromLootTable(level, source, playerKilled, table, stack -> spawnAtLocation(level, stack)));
    }

    /** Rolls {@code table} and hands each stack to {@code drop}. */
    public void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKilled,
                                  ResourceKey<LootTable> table, Consumer<ItemStack> drop) {
        LootTable loot = level.getServer().reloadableRegistries().getLootTable(table);
        LootParams params = new LootParams.Builder(level)
            .withParameter(LootContextParams.ORIGIN, position())
            .create(DEATH_LOOT);
        for (ItemStack stack : loot.getRandomItems(params)) {
            drop.accept(stack);
        }
    }

    /** Reads its saved equipment: {@code equipment}, each slot by name ({@code "head"}) with its stack. */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("equipment", Codec.unboundedMap(SLOT_CODEC, ItemStack.OPTIONAL_CODEC)).ifPresent(saved -> saved.forEach(this::setItemSlot));
    }

    // ---- size

    public boolean isBaby() {
        return false;
    }

    /** Babies are half size. */
    public float getScale() {
        return isBaby() ? 0.5f : 1.0f;
    }

    @Override
    protected EntityDimensions getDimensions(Pose pose) {
        return super.getDimensions(pose).scale(getScale());
    }

    // ---- equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(slotOf(hand));
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(slotOf(hand), stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    /** The slot an item goes to when worn: its equippable slot, else the main hand. */
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        return equippable != null ? equippable.slot() : EquipmentSlot.MAINHAND;
    }

    /**
     * Looks for equipment changed since the last look (by {@link ItemStack#matches}) and hands the
     * changed slots, with their new stacks, to {@link #handleEquipmentChanges}.
     */
    private void detectEquipmentUpdates() {
        Map<EquipmentSlot, ItemStack> changed = new EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot);
            if (ItemStack.matches(now, lastEquipment.getOrDefault(slot, ItemStack.EMPTY))) continue;
            changed.put(slot, now);
            lastEquipment.put(slot, now.copy());
        }
        if (!changed.isEmpty()) handleEquipmentChanges(changed);
    }

    /** What the game does with changed equipment (tells the clients, which are not stood in); nothing here. */
    protected void handleEquipmentChanges(Map<EquipmentSlot, ItemStack> changed) {
    }

    private static EquipmentSlot slotOf(InteractionHand hand) {
        return hand == InteractionHand.OFF_HAND ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    /** The attribute's value: its base value, plus what the items worn and held add in their slots. */
    public double getAttributeValue(Holder<Attribute> attribute) {
        double value = getAttributeBaseValue(attribute);
        for (Map.Entry<EquipmentSlot, ItemStack> worn : equipment.entrySet()) {
            ItemAttributeModifiers modifiers = worn.getValue().get(DataComponents.ATTRIBUTE_MODIFIERS);
            if (modifiers != null && !worn.getValue().isEmpty()) value = modifiers.compute(attribute, value, worn.getKey());
        }
        return value;
    }

    /** The attribute's value before items: its default, unless the entity's kind says otherwise. */
    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return attribute.value().getDefaultValue();
    }

    // ---- swinging

    /** Starts a swing of {@code hand} (a swing already under way starts over). */
    /** Shows this entity picking up {@code count} of {@code taken}; the pickup itself is the caller's. */
    public void take(Entity taken, int count) {
    }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingTime = -1;
        swingingArm = hand;
    }

    /** How far the swing is, 0 to 1, between the last tick and this one. */
    public float getAttackAnim(float partialTicks) {
        return Mth.lerp(partialTicks, oAttackAnim, attackAnim);
    }

    private void updateSwingTime() {
        InteractionHand hand = swingingArm != null ? swingingArm : InteractionHand.MAIN_HAND;
        int duration = getItemInHand(hand).getSwingAnimation().duration();
        if (swinging) {
            swingTime++;
            if (swingTime >= duration) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = (float) swingTime / duration;
    }

    // ---- sleeping

    public Optional<BlockPos> getSleepingPos() {
        return Optional.ofNullable(sleepingPos);
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    /** Lies down in the bed at {@code pos}; the bed is occupied. */
    public void startSleeping(BlockPos pos) {
        setBedOccupied(pos, true);
        sleepingPos = pos.immutable();
        setPose(Pose.SLEEPING);
        setPos(pos.getX() + 0.5, pos.getY() + 0.5625, pos.getZ() + 0.5);
    }

    /** Gets up; the bed it lay in is free again. */
    public void stopSleeping() {
        if (sleepingPos != null) setBedOccupied(sleepingPos, false);
        sleepingPos = null;
        setPose(Pose.STANDING);
    }

    private void setBedOccupied(BlockPos pos, boolean occupied) {
        BlockState state = level().getBlockState(pos);
        if (state.getBlock() instanceof BedBlock) level().setBlockAndUpdate(pos, state.setValue(BedBlock.OCCUPIED, occupied));
    }

    // ---- ticking

    /**
     * One tick: the swing goes on and the grace after a hurt runs down; on a server changed equipment
     * is handled, the effects tick, the entity thinks ({@link #serverAiStep}) and the blocks it is in act on it.
     */
    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        oAttackAnim = attackAnim;
        updateSwingTime();
        if (invulnerableTime > 0) invulnerableTime--;
        if (!isRemoved() && level() instanceof ServerLevel server) {
            detectEquipmentUpdates();
            tickEffects();
            serverAiStep(server);
            checkInsideBlocks(server);
        }
    }

    /** Each block its box is in acts on it (a cactus pricks it), while it lives. */
    private void checkInsideBlocks(ServerLevel level) {
        BlockPos.betweenClosedStream(getBoundingBox().inflate(-1.0E-5)).forEach(pos -> {
            if (isAlive()) level.getBlockState(pos).entityInside(level, pos, this);
        });
    }

    /** The entity's thinking for one server tick. */
    protected void serverAiStep(ServerLevel level) {
    }
}
