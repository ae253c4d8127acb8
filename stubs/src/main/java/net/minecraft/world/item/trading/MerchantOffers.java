// Stand-in for Minecraft's net.minecraft.world.item.trading.MerchantOffers: only what this project uses (see README).
package net.minecraft.world.item.trading;

import java.util.ArrayList;

/** A villager's trades, in order. */
public class MerchantOffers extends ArrayList<MerchantOffer> {
}
