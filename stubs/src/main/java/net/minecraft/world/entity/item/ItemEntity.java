// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: only what this project uses (see README).
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A stack lying in the world. It ages one tick at a time and disappears at {@link #LIFETIME}
 * unless its lifetime was made unlimited; it cannot be picked up while its pickup delay runs.
 * Its owner is whoever threw it, if anyone.
 */
public class ItemEntity extends Entity {
    /** Age, in ticks, at which an item disappears. */
    public static final int LIFETIME = 6000;
    private static final int UNLIMITED_LIFETIME_AGE = -32768;
    private static final int DEFAULT_PICKUP_DELAY = 10;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(item);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    public int getAge() {
        return age;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public void setDefaultPickUpDelay() {
        setPickUpDelay(DEFAULT_PICKUP_DELAY);
    }

    public void setNoPickUpDelay() {
        setPickUpDelay(0);
    }

    /** The item stays until something takes it. */
    public void setUnlimitedLifetime() {
        age = UNLIMITED_LIFETIME_AGE;
    }

    public void setThrower(Entity thrower) {
        this.thrower = thrower == null ? null : thrower.getUUID();
    }

    /** Who threw the item, if they are still in the level; null otherwise. */
    public Entity getOwner() {
        return thrower == null ? null : level().getEntity(thrower);
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) {
            pickupDelay--;
        }
        if (age != UNLIMITED_LIFETIME_AGE) {
            age++;
        }
        if (item.isEmpty() || age >= LIFETIME) {
            discard();
        }
    }
}
