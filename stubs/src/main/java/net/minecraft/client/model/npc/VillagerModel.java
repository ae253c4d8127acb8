// Stand-in for Minecraft's net.minecraft.client.model.npc.VillagerModel: only what this project uses (see README).
package net.minecraft.client.model.npc;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;

/** The villager model; keeps the parts the mod reaches by accessor (arms and legs). */
public class VillagerModel extends EntityModel<VillagerRenderState> {
    private final ModelPart arms;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;

    public VillagerModel(ModelPart root) {
        super(root);
        this.arms = root.getChild("arms");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }
}
