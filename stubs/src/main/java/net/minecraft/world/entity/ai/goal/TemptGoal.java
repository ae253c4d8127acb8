// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.TemptGoal: only what this project uses (see README).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The mob follows a nearby player who holds an item it likes. */
public class TemptGoal extends Goal {
    private static final double RANGE = 10.0;

    protected final Mob mob;
    private final double speedModifier;
    private final Predicate<ItemStack> items;
    protected Player player;

    public TemptGoal(Mob mob, double speedModifier, Predicate<ItemStack> items) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.items = items;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Only the main hand is tested in this stub, while Minecraft's goal also accepts the
        // tempting item held in the off hand.
        List<Player> players = mob.level().getEntitiesOfClass(Player.class, mob.getBoundingBox().inflate(RANGE),
            p -> items.test(p.getMainHandItem()));
        player = null;
        for (Player candidate : players) {
            if (player == null || mob.distanceToSqr(candidate) < mob.distanceToSqr(player)) {
                player = candidate;
            }
        }
        return player != null;
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void tick() {
        if (player != null) {
            // Minecraft stops the mob within 2.5 blocks of the player and has it look at them,
            // which this stub does not do.
            mob.getNavigation().moveTo(player.getX(), player.getY(), player.getZ(), 1, speedModifier);
        }
    }

    @Override
    public void stop() {
        player = null;
        mob.getNavigation().stop();
    }
}
