package dev.garnorio.vaw.client.mixin

import net.minecraft.client.model.geom.ModelPart
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

/** Direct read access to ModelPart's children and cubes fields. */
@Mixin(ModelPart::class)
interface ModelPartAccessor {
    /**
     * The names must match ModelPart's field names, or the accessor fails when the mixin is
     * applied.
     */
    @Accessor("children") fun vawChildren(): Map<String, ModelPart>
    @Accessor("cubes") fun vawCubes(): List<ModelPart.Cube>
}
