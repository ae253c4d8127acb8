// Stand-in for Minecraft's net.minecraft.world.entity.Mob: only what this project uses (see README).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;

/**
 * A living entity that thinks: goals, a navigation that takes it where it is sent, a jump
 * control, path-finding maluses, a lead, and picking up items it wants; it may have a target to
 * fight, and strikes it by {@link #doHurtTarget}.
 */
public abstract class Mob extends LivingEntity implements Leashable {
    protected final GoalSelector goalSelector = new GoalSelector();
    /** The goals that choose its target; they run before the others. */
    protected final GoalSelector targetSelector = new GoalSelector();
    protected final PathNavigation navigation;
    protected final JumpControl jumpControl;
    private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private Leashable.LeashData leashData;
    private boolean canPickUpLoot;
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = createNavigation(level);
        this.jumpControl = new JumpControl(this);
    }

    protected PathNavigation createNavigation(Level level) {
        return new PathNavigation(this);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    /** The extra cost the mob puts on a kind of path node; 0 unless it was set. */
    public float getPathfindingMalus(PathType type) {
        return pathfindingMalus.getOrDefault(type, 0.0f);
    }

    public void setPathfindingMalus(PathType type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    /** The chance, 0 to 1, that the item in the slot drops when the mob dies. */
    public float getDropChance(EquipmentSlot slot) {
        return dropChances.getOrDefault(slot, 0.0f);
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    @Override
    public Leashable.LeashData getLeashData() {
        return leashData;
    }

    @Override
    public void setLeashData(Leashable.LeashData leashData) {
        this.leashData = leashData;
    }

    public boolean canPickUpLoot() {
        return canPickUpLoot;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    /** Whether the mob would pick up {@code stack} lying near it. */
    public boolean wantsToPickUp(ServerLevel level, ItemStack stack) {
        return false;
    }

    /** Takes the item entity's stack; what it keeps is up to the mob. */
    protected void pickUpItem(ServerLevel level, ItemEntity item) {
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    /** Whether {@code target} is in reach of a melee strike: its box within the game's reach (0.83 blocks) of this one's, sideways. */
    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        return getBoundingBox().inflate(0.8284, 0.0, 0.8284).intersects(target.getBoundingBox());
    }

    /** Strikes {@code target} with its attack damage, a mob attack; true when the hit hurt it. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        return target instanceof LivingEntity living
            && living.hurtServer(level, level.damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    /**
     * Turns into a new mob of {@code type} in its place, as the game does: the new one has its
     * position, name and equipment and joins the level, Fabric's MOB_CONVERSION listeners hear of
     * it, and this one leaves the world. Returns the new mob.
     */
    public <T extends Mob> T convertTo(EntityType<T> type) {
        T converted = type.create(level(), EntitySpawnReason.CONVERSION);
        converted.snapTo(getX(), getY(), getZ(), getYRot(), getXRot());
        converted.setCustomName(getCustomName());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            converted.setItemSlot(slot, getItemBySlot(slot));
        }
        level().addFreshEntity(converted);
        ServerLivingEntityEvents.MOB_CONVERSION.invoker().onConversion(this, converted, null);
        discard();
        return converted;
    }

    /** One server tick of thinking: target goals, goals, the mob's own step, walking, jumping, then picking up items. */
    @Override
    protected void serverAiStep(ServerLevel level) {
        targetSelector.tick();
        goalSelector.tick();
        customServerAiStep(level);
        navigation.tick();
        jumpControl.tick();
        if (canPickUpLoot()) {
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.0, 1.0),
                    item -> !item.hasPickUpDelay() && !item.getItem().isEmpty())) {
                if (!item.isRemoved() && wantsToPickUp(level, item.getItem())) {
                    pickUpItem(level, item);
                }
            }
        }
    }

    /** The mob's own thinking for one server tick (its brain, for mobs that have one). */
    protected void customServerAiStep(ServerLevel level) {
    }
}
