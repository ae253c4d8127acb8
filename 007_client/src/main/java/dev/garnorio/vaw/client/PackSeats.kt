package dev.garnorio.vaw.client

import com.mojang.blaze3d.vertex.PoseStack
import dev.garnorio.vaw.client.mixin.ModelPartAccessor
import java.util.IdentityHashMap
import kotlin.math.abs
import net.minecraft.client.model.geom.ModelPart
import org.joml.Matrix4f
import org.joml.Vector3f

/**
 * Shifts marked (seated) model roots vertically so the lowest point of their part tree,
 * measured near the model origin, ends up at [FEET].
 */
object PackSeats {

    /** Height the measured lowest point is moved to. */
    const val FEET = 1.501f

    /** Cubes taller than this are ignored when measuring. */
    private const val ROBE = 14f

    /** Horizontal half-width around the origin that a measured corner has to fall within. */
    private const val SEAT = 0.5f

    /** Roots marked as seated. Identity-keyed, so parts are matched by instance. */
    private val seated = IdentityHashMap<ModelPart, Boolean>()

    fun mark(root: ModelPart, seatedByPack: Boolean) {
        // Unmarking removes the entry, so the map empties when nothing is seated and
        // afterTranslate exits early.
        if (seatedByPack) seated[root] = true else seated.remove(root)
    }

    /**
     * Called after [part] has been translated into [poseStack]; if it is a marked root,
     * translates it further so its lowest measured point sits at [FEET].
     */
    fun afterTranslate(part: ModelPart, poseStack: PoseStack) {
        // Cheap checks first; `measuring` stops re-entry while the tree is walked below
        val rigged = seated.isNotEmpty()
        // Re-entry would also reuse scratch and corner mid-walk and corrupt the outer measurement.
        if (!rigged || measuring) return
        if (seated[part] != true) return
        measuring = true
        // The finally clears the flag even if measuring throws; otherwise every later call would
        // return at the guard above.
        val lowest = try{ lowestPoint(part) }finally{ measuring = false }
        if (lowest == null) return
        // E.g. lowest 1.2 gives a shift of 0.301 down, putting that point at 1.501.
        poseStack.translate(0f, FEET - lowest, 0f)
    }

    /**
     * Largest y among the cube corners of the part tree, transformed through each part's pose,
     * counting only corners within [FAR] vertically and [SEAT] horizontally of the origin.
     * Cubes taller than [ROBE] and invisible parts are skipped. Null if no corner qualifies.
     */
    private fun lowestPoint(root: ModelPart): Float? {
        var lowest: Float? = null
        fun visit(part: ModelPart) {
            if (!part.visible) return
            // Children are visited inside this push, so they inherit the parent's transform; the
            // matching pop keeps scratch balanced.
            scratch.pushPose()
            part.translateAndRotate(scratch)
            val matrix: Matrix4f = scratch.last().pose()
            for (cube in (part as Any as ModelPartAccessor).vawCubes()) {
                if (cube.maxY - cube.minY > ROBE) continue
                for (x in floatArrayOf(cube.minX, cube.maxX))
                for (y in floatArrayOf(cube.minY, cube.maxY))
                for (z in floatArrayOf(cube.minZ, cube.maxZ)) {
                    // Cube bounds are in sixteenths of a unit, e.g. maxY 24 becomes 1.5.
                    matrix.transformPosition(x / 16f, y / 16f, z / 16f, corner)
                    if (corner.y !in -FAR..FAR) continue
                    // Only corners close to the vertical axis through the origin count
                    if (abs(corner.x) > SEAT || abs(corner.z) > SEAT) continue
                    // Y grows downward in part space, so the largest y is the lowest point.
                    if (lowest == null || corner.y > lowest!!) lowest = corner.y
                }
            }
            for (child in part.getNamedChildren().values) visit(child)
            scratch.popPose()
        }
        visit(root)
        return lowest
    }

    /** Reused pose stack for measuring; each visit pushes and pops one level. */
    private val scratch = PoseStack()
    private val corner = Vector3f()
    private var measuring = false

    /** Vertical distance from the origin that a measured corner has to fall within. */
    private const val FAR = 4f
}
