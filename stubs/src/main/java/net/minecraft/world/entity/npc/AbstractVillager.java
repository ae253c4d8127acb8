// Stand-in for Minecraft's net.minecraft.world.entity.npc.AbstractVillager: only what this project uses (see README).
package net.minecraft.world.entity.npc;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/**
 * A trading mob: an eight-slot inventory, its offers (made when they are first asked for), and
 * the player trading with it (if any).
 */
public abstract class AbstractVillager extends AgeableMob {
    private final SimpleContainer inventory = new SimpleContainer(8);
    /** Null until its offers are first asked for. */
    protected MerchantOffers offers;
    private Player tradingPlayer;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    public SimpleContainer getInventory() {
        return inventory;
    }

    /** Its offers; the first time they are asked for in a server level, {@link #updateTrades} makes them. */
    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            if (level() instanceof ServerLevel server) updateTrades(server);
        }
        return offers;
    }

    /**
     * Adds the offers of its trade at its level to {@link #getOffers}: none here; a villager adds
     * the game's trades for its profession, and a mod's hook its professions' offers.
     */
    protected void updateTrades(ServerLevel level) {
    }

    public Player getTradingPlayer() {
        return tradingPlayer;
    }

    public void setTradingPlayer(Player tradingPlayer) {
        this.tradingPlayer = tradingPlayer;
    }

    public boolean isTrading() {
        return tradingPlayer != null;
    }
}
