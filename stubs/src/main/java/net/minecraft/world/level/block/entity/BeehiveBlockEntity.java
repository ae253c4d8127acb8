// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BeehiveBlockEntity: only what this project uses (see README).
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/** The bees inside a beehive, as a list of occupants. */
public class BeehiveBlockEntity extends BlockEntity {
    private final List<Occupant> occupants = new ArrayList<>();

    public BeehiveBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BEEHIVE, pos, state);
    }

    public int getOccupantCount() {
        return occupants.size();
    }

    /**
     * A harvest's release of the bees. The stand-in level has no way to make bee entities, so the
     * occupants stay in the hive, as if they had gone out and come straight back.
     */
    public void emptyAllLivingFromHive(Player player, BlockState state, BeeReleaseStatus status) {
        setChanged();
    }

    /** A bee inside the hive: how long it has been in. */
    public record Occupant(int ticksInHive) {
        public static Occupant create(int ticksInHive) {
            return new Occupant(ticksInHive);
        }
    }

    /** Why bees leave a hive. */
    public enum BeeReleaseStatus {
        BEE_RELEASED
    }
}
