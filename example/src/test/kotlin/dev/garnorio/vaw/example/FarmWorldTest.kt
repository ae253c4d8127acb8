package dev.garnorio.vaw.example

import java.io.OutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FarmWorldTest {
    @Test
    fun `the farmer of the farm world harvests and replants the ripe wheat and sows the bare farmland`() {
        val changes = Main.run("worlds/farm.json", 600, PrintStream(OutputStream.nullOutputStream()))
        for (x in -2..2) {
            assertTrue("block $x 0 2: minecraft:wheat[age=7] -> minecraft:wheat[age=0]" in changes, changes.joinToString("\n"))
            assertTrue("block $x 0 4: minecraft:air -> minecraft:wheat[age=0]" in changes, changes.joinToString("\n"))
        }
    }
}
