// Stand-in for Minecraft's net.minecraft.world.entity.animal.allay.Allay: only what this project uses (see README).
package net.minecraft.world.entity.animal.allay;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * An allay: it holds one item in its hand as the kind it collects, and keeps what it picks up of
 * that kind in a one-slot inventory. Its brain ticks in its own server step.
 */
public class Allay extends PathfinderMob {
    private final SimpleContainer inventory = new SimpleContainer(1);

    public Allay(EntityType<? extends Allay> type, Level level) {
        super(type, level);
        setCanPickUpLoot(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Brain<Allay> getBrain() {
        return (Brain<Allay>) super.getBrain();
    }

    public SimpleContainer getInventory() {
        return inventory;
    }

    /** It wants items like the one in its hand, as long as they fit. */
    @Override
    public boolean wantsToPickUp(ServerLevel level, ItemStack stack) {
        ItemStack held = getMainHandItem();
        return !held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack) && inventory.canAddItem(stack);
    }

    @Override
    protected void pickUpItem(ServerLevel level, ItemEntity item) {
        ItemStack left = inventory.addItem(item.getItem());
        if (left.isEmpty()) {
            item.discard();
        } else {
            item.setItem(left);
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        getBrain().tick(level, this);
    }
}
