package dev.garnorio.vaw.client

import net.minecraft.world.entity.HumanoidArm

/**
 * Which arm holds the tool, how far its swing has got, and whether the other arm is carrying.
 */
class ToolHand {
    /**
     * A new hand holds with the right arm, has no swing and carries nothing.
     */
    var mainArm: HumanoidArm = HumanoidArm.RIGHT
    var swing = 0f
    var carrying = false
}
