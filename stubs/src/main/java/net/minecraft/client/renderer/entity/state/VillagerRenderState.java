// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.VillagerRenderState: only what this project uses (see README).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.npc.villager.VillagerData;

/** Render state of a villager: adds its type, profession and level (null until extracted). */
public class VillagerRenderState extends HoldingEntityRenderState {
    public VillagerData villagerData;
}
