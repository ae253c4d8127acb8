package dev.garnorio.vaw.example

import java.io.File
import java.io.PrintStream
import java.lang.reflect.InvocationTargetException
import java.net.URLClassLoader

/** Starts the host: `<world.json> <ticks>`. */
fun main(args: Array<String>) {
    require(args.size == 2) { "usage: <world.json> <ticks>" }
    Main.run(args[0], args[1].toInt(), System.out)
}

object Main {
    /**
     * Loads the classpath again in an [AccessorLoader], so the mods' accessor casts work, and runs
     * [Host] there. Returns the lines it printed about what changed.
     */
    fun run(world: String, ticks: Int, out: PrintStream): List<String> {
        val urls = (Main::class.java.classLoader as? URLClassLoader)?.urLs
            ?: System.getProperty("java.class.path").split(File.pathSeparator).map { File(it).toURI().toURL() }.toTypedArray()
        val loader = AccessorLoader(urls)
        val thread = Thread.currentThread()
        val before = thread.contextClassLoader
        thread.contextClassLoader = loader
        try {
            val host = loader.loadClass(Host::class.java.name)
            @Suppress("UNCHECKED_CAST")
            return host.getMethod("run", String::class.java, Int::class.java, PrintStream::class.java)
                .invoke(null, world, ticks, out) as List<String>
        } catch (e: InvocationTargetException) {
            throw e.targetException
        } finally {
            thread.contextClassLoader = before
            loader.close()
        }
    }
}
