/*
 * Exposes a model part's named children and own cubes by casting it to the ModelPartAccessor mixin
 * interface.
 */
@file:JvmName("PackArmsKt")

package dev.garnorio.vaw.client

import dev.garnorio.vaw.client.mixin.ModelPartAccessor
import net.minecraft.client.model.geom.ModelPart

val ModelPart.namedChildren: Map<String, ModelPart>
    get() = (this as ModelPartAccessor).vawChildren()

val ModelPart.ownCubes: List<ModelPart.Cube>
    get() = (this as ModelPartAccessor).vawCubes()
