/*
 * Checks that ToolOffsets.load writes a client config when none exists and picks the vanilla
 * preset. With the custom preset, the position, rotation and scale values are read into a
 * ToolOffset. With the vanilla preset, any custom block in the file is ignored.
 */
package dev.garnorio.vaw.client

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ToolOffsetsTest {
    @Test
    fun `the client config picks the vanilla preset or the custom offsets`(@TempDir dir: Path) {
        val file = dir.resolve("villagers-at-work-client.json")
        ToolOffsets.load(dir)
        assertEquals(ToolOffsets.VANILLA, ToolOffsets.current)
        assertTrue(Files.exists(file))

        val custom = """"custom": {"position": [0.1, 0.2, 0.3], "rotation": [10, 20, 30], "scale": 0.5}"""
        Files.writeString(file, """{"preset": "custom", $custom}""")
        ToolOffsets.load(dir)
        assertEquals(ToolOffset(0.1f, 0.2f, 0.3f, 10f, 20f, 30f, 0.5f), ToolOffsets.current)

        // The custom block is unchanged but the preset is vanilla, so the preset alone decides the
        // result.
        Files.writeString(file, """{"preset": "vanilla", $custom}""")
        ToolOffsets.load(dir)
        assertEquals(ToolOffsets.VANILLA, ToolOffsets.current)
    }
}
