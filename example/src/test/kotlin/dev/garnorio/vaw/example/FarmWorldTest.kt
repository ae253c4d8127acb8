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
            // Replanted and sown (and maybe bone-mealed since): young wheat stands where the ripe wheat and the bare ground were.
            assertTrue(changes.any { it.startsWith("block $x 0 2: minecraft:wheat[age=7] -> minecraft:wheat[age=") }, changes.joinToString("\n"))
            assertTrue(changes.any { it.startsWith("block $x 0 4: minecraft:air -> minecraft:wheat[age=") }, changes.joinToString("\n"))
        }
    }
}
