// Stand-in for Minecraft's net.minecraft.world.entity.Leashable: only what this project uses (see README).
package net.minecraft.world.entity;

/** Something that can be put on a lead; the lead is its {@link LeashData} (null when it has none). */
public interface Leashable {
    LeashData getLeashData();

    void setLeashData(LeashData leashData);

    default boolean isLeashed() {
        LeashData data = getLeashData();
        return data != null && data.leashHolder != null;
    }

    /** Who holds the lead, or null. */
    default Entity getLeashHolder() {
        LeashData data = getLeashData();
        return data == null ? null : data.leashHolder;
    }

    default void setLeashedTo(Entity holder, boolean broadcastPacket) {
        setLeashData(new LeashData(holder));
    }

    default void removeLeash() {
        setLeashData(null);
    }

    /** A lead and the entity holding it. */
    final class LeashData {
        public Entity leashHolder;

        public LeashData(Entity leashHolder) {
            this.leashHolder = leashHolder;
        }
    }
}
