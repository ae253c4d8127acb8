// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiRecord: only what this project uses (see README).
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** One point of interest: where it is, its type, and how many of its tickets are still free. */
public class PoiRecord {
    private final BlockPos pos;
    private final Holder<PoiType> poiType;
    private int freeTickets;

    public PoiRecord(BlockPos pos, Holder<PoiType> poiType) {
        this.pos = pos.immutable();
        this.poiType = poiType;
        this.freeTickets = poiType.value().maxTickets();
    }

    public BlockPos getPos() {
        return pos;
    }

    public Holder<PoiType> getPoiType() {
        return poiType;
    }

    public int getFreeTickets() {
        return freeTickets;
    }

    public boolean hasSpace() {
        return freeTickets > 0;
    }

    public boolean isOccupied() {
        return freeTickets < poiType.value().maxTickets();
    }

    /** Takes a ticket; false when none was free. */
    public boolean acquireTicket() {
        if (!hasSpace()) {
            return false;
        }
        freeTickets--;
        return true;
    }

    /** Gives a ticket back; false when none was taken. */
    public boolean releaseTicket() {
        if (!isOccupied()) {
            return false;
        }
        freeTickets++;
        return true;
    }
}
