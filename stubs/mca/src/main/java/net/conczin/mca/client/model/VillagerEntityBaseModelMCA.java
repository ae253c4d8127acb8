// Stand-in for MCA's net.conczin.mca.client.model.VillagerEntityBaseModelMCA: only what this project uses (see README).
package net.conczin.mca.client.model;

import net.conczin.mca.client.render.VillagerRenderState;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;

/** MCA's humanoid villager model: head, arms and legs are children of the root by name. */
public class VillagerEntityBaseModelMCA extends EntityModel<VillagerRenderState> {
    public final ModelPart head;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    /** True for a layer model that takes the pose of the model drawn before it. */
    protected boolean receivesDeferredAnimationPose;

    public VillagerEntityBaseModelMCA(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }
}
