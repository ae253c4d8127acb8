/*
 * Mixin generates this getter so other code can read VillagerModel's arms field directly.
 */
package dev.garnorio.vaw.client.mixin

import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.model.npc.VillagerModel
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

/** Exposes the villager model's arms part. */
@Mixin(VillagerModel::class)
interface VillagerModelAccessor {
    /**
     * The name must match VillagerModel's field, or mixin application fails.
     */
    @Accessor("arms") fun vawArms(): ModelPart
}
