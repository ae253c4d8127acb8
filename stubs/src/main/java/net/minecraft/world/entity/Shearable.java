// Stand-in for Minecraft's net.minecraft.world.entity.Shearable: only what this project uses (see README).
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/** An entity that can be shorn. */
public interface Shearable {
    /** Shears it now with {@code tool}; what comes off drops as item entities. */
    void shear(ServerLevel level, SoundSource source, ItemStack tool);

    boolean readyForShearing();
}
