// Stand-in for Minecraft's net.minecraft.world.entity.Mob: only what this project uses (see README).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;

/**
 * A living entity that thinks: goals, a navigation that takes it where it is sent, a jump
 * control, path-finding maluses, a lead, and picking up items it wants.
 */
public abstract class Mob extends LivingEntity implements Leashable {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final PathNavigation navigation;
    protected final JumpControl jumpControl;
    private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private Leashable.LeashData leashData;
    private boolean canPickUpLoot;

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

    /** One server tick of thinking: goals, the mob's own step, walking, jumping, then picking up items. */
    @Override
    protected void serverAiStep(ServerLevel level) {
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
