// Stand-in for Minecraft's net.minecraft.world.entity.npc.AbstractVillager: only what this project uses (see README).
package net.minecraft.world.entity.npc;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/** A trading mob: an eight-slot inventory, its offers, and the player trading with it (if any). */
public abstract class AbstractVillager extends AgeableMob {
    private final SimpleContainer inventory = new SimpleContainer(8);
    private final MerchantOffers offers = new MerchantOffers();
    private Player tradingPlayer;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    public SimpleContainer getInventory() {
        return inventory;
    }

    public MerchantOffers getOffers() {
        return offers;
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
