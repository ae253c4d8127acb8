// Stand-in for Minecraft's net.minecraft.core.particles.ItemParticleOption: only what this project uses (see README).
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStackTemplate;

/** Item crumbs: the particle kind and the item shown. */
public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStackTemplate item;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStackTemplate item) {
        this.type = type;
        this.item = item;
    }

    @Override
    public ParticleType<ItemParticleOption> getType() { return type; }

    public ItemStackTemplate getItem() { return item; }
}
