/*
 * Shifts a seated model vertically so its lowest measured point lands at FEET. mark records which
 * roots are seated. For a marked root, afterTranslate walks the visible part tree in its own
 * PoseStack starting from identity, ignoring the caller's pose. It transforms each cube corner
 * into block units, keeps the largest Y among corners near the vertical axis, and then moves the
 * given pose by the difference.
 */
package dev.garnorio.vaw.client

import com.mojang.blaze3d.vertex.PoseStack
import dev.garnorio.vaw.client.mixin.ModelPartAccessor
import net.minecraft.client.model.geom.ModelPart
import org.joml.Vector3f
import java.util.IdentityHashMap
import kotlin.math.abs

@Suppress("ktlint:standard:property-naming")
object PackSeats {
    private val seated = IdentityHashMap<ModelPart, Boolean>()

    fun mark(
        root: ModelPart,
        seatedByPack: Boolean,
    ) {
        if (seatedByPack) seated[root] = true else seated.remove(root)
    }

    // height the lowest measured point is moved to
    const val FEET = 1.501f

    // cubes taller than this are left out of the measurement
    private const val ROBE = 14f

    // only corners within this horizontal half-extent and vertical range count
    private const val SEAT = 0.5f
    private const val FAR = 4f

    private val scratch = PoseStack()
    private val corner = Vector3f()
    private var measuring = false

    private fun lowestPoint(root: ModelPart): Float? {
        var lowest: Float? = null

        fun visit(part: ModelPart) {
            if (!part.visible) return
            scratch.pushPose()
            part.translateAndRotate(scratch)
            val matrix = scratch.last().pose()
            for (cube in (part as Any as ModelPartAccessor).vawCubes()) {
                // Height is in pixels: a 16-tall cube is skipped, while a 12-tall one is measured.
                if (cube.maxY - cube.minY > ROBE) continue
                for (x in floatArrayOf(cube.minX, cube.maxX)) {
                    for (y in floatArrayOf(cube.minY, cube.maxY)) {
                        for (z in floatArrayOf(cube.minZ, cube.maxZ)) {
                            matrix.transformPosition(x / 16f, y / 16f, z / 16f, corner)
                            if (corner.y() !in -FAR..FAR) continue
                            if (abs(corner.x()) > SEAT || abs(corner.z()) > SEAT) continue
                            // The largest Y is kept as the lowest point, so a greater Y counts as
                            // lower here.
                            if (lowest == null || corner.y() > lowest!!) lowest = corner.y()
                        }
                    }
                }
            }
            part.namedChildren.values.forEach(::visit)
            scratch.popPose()
        }
        visit(root)
        return lowest
    }

    fun afterTranslate(
        part: ModelPart,
        poseStack: PoseStack,
    ) {
        if (seated.isEmpty() || measuring || seated[part] != true) return
        // Set while measuring so that a nested call returns at once. The finally clears it even if
        // the measurement throws.
        measuring = true
        val lowest =
            try {
                lowestPoint(part)
            } finally {
                measuring = false
            }
        // Example: lowest 1.2 moves the pose by 0.301 on Y. When no corner qualifies, the pose is
        // left alone.
        if (lowest != null) poseStack.translate(0f, FEET - lowest, 0f)
    }
}
