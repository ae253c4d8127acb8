/*
 * Builds, once at construction, a map from target classes to the accessor interfaces that target
 * them. It then rewrites each mapped class while loading it: the class gains those interfaces and
 * one generated method per annotated interface method, and only then is defined. Classes load
 * child-first, so every class on these URLs passes through findClass and its rewriting.
 */
package dev.garnorio.vaw.example

import com.google.gson.JsonParser
import java.net.URL
import java.net.URLClassLoader
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.InsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode

/**
 * Loads the whole classpath itself (only the JDK comes from the platform), and gives each class
 * an accessor mixin targets what Mixin would give it: the accessor interface, with each
 * `@Accessor` reading or writing the named field and each `@Invoker` calling the named method.
 * The accessors are read from the mixin configs every `fabric.mod.json` names. Injecting mixins
 * are not applied: the host calls their hooks.
 */
class AccessorLoader(urls: Array<URL>) : URLClassLoader(urls, getPlatformClassLoader()) {
    /** Target class name to the accessor interfaces (internal names) it gets. */
    private val accessors = HashMap<String, MutableList<String>>()

    init {
        // Only this loader's own URLs are searched; a mod without a mixins array is skipped.
        for (modJson in findResources("fabric.mod.json")) {
            val mod = modJson.openStream().reader().use { JsonParser.parseReader(it).asJsonObject }
            for (entry in mod.getAsJsonArray("mixins") ?: continue) {
                // An entry is either a bare config name or an object whose config key holds it.
                val name = if (entry.isJsonObject) entry.asJsonObject["config"].asString else entry.asString
                val config = getResourceAsStream(name)?.reader()?.use { JsonParser.parseReader(it).asJsonObject } ?: continue
                // All three lists are merged; client and server mixins are treated alike.
                for (list in listOf("mixins", "client", "server")) {
                    for (mixin in config.getAsJsonArray(list) ?: continue) {
                        // Names are relative to the config's package: package a.b and mixin C give
                        // a.b.C.
                        val mixinClass = config["package"].asString + "." + mixin.asString
                        val node = node(mixinClass) ?: continue
                        // Only interface mixins are kept; mixin classes are left to the host's
                        // hooks.
                        if (node.access and Opcodes.ACC_INTERFACE == 0) continue
                        // A target named by several accessors gets them all, in config order;
                        // node.name is the slash form.
                        for (target in targets(node)) accessors.getOrPut(target) { ArrayList() } += node.name
                    }
                }
            }
        }
    }

    private fun node(className: String): ClassNode? {
        // Reads the class file as a resource, so nothing is defined or initialised; null when
        // absent.
        val bytes = getResourceAsStream(className.replace('.', '/') + ".class")?.use { it.readBytes() } ?: return null
        return ClassNode().also { ClassReader(bytes).accept(it, 0) }
    }

    private fun annotation(annotations: List<AnnotationNode>?, desc: String): AnnotationNode? =
        annotations?.firstOrNull { it.desc == desc }

    /**
     * ASM keeps annotation values as a flat name, value list, so names sit at even indices:
     * [value, X, remap, false] gives X for value.
     */
    private fun value(annotation: AnnotationNode, key: String): Any? {
        val values = annotation.values ?: return null
        return (0 until values.size step 2).firstOrNull { values[it] == key }?.let { values[it + 1] }
    }

    private fun all(node: ClassNode) = (node.invisibleAnnotations.orEmpty() + node.visibleAnnotations.orEmpty())

    private fun targets(node: ClassNode): List<String> {
        val mixin = annotation(all(node), MIXIN) ?: return emptyList()
        // value holds class literals as ASM Types; targets holds strings, turned into dot names to
        // match the names findClass receives.
        val types = (value(mixin, "value") as? List<*>).orEmpty().map { (it as Type).className }
        return types + (value(mixin, "targets") as? List<*>).orEmpty().map { it.toString().replace('/', '.') }
    }

    /**
     * A class already defined here wins, then this loader's URLs, and only then the platform
     * loader.
     */
    override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
        val found = findLoadedClass(name) ?: try {
            findClass(name)
        } catch (e: ClassNotFoundException) {
            parent.loadClass(name)
        }
        if (resolve) resolveClass(found)
        found
    }

    override fun findClass(name: String): Class<*> {
        // Classes no accessor targets are defined unchanged.
        val interfaces = accessors[name] ?: return super.findClass(name)
        val target = node(name) ?: throw ClassNotFoundException(name)
        for (accessor in interfaces) {
            target.interfaces.add(accessor)
            val mixin = node(accessor.replace('/', '.'))!!
            // Methods without either annotation give null and are not copied.
            for (method in mixin.methods) target.methods.add(implement(target.name, method) ?: continue)
        }
        // COMPUTE_MAXS sizes the stack and locals of the added methods.
        val bytes = ClassWriter(ClassWriter.COMPUTE_MAXS).also { target.accept(it) }.toByteArray()
        return defineClass(name, bytes, 0, bytes.size)
    }

    /** The body Mixin would give an accessor or invoker method: `this.field`, `this.field = v` or `this.method(args)`. */
    private fun implement(owner: String, method: MethodNode): MethodNode? {
        val annotations = method.invisibleAnnotations.orEmpty() + method.visibleAnnotations.orEmpty()
        val accessor = annotation(annotations, ACCESSOR)
        val invoker = annotation(annotations, INVOKER)
        val name = value(accessor ?: invoker ?: return null, "value") as String
        val args = Type.getArgumentTypes(method.desc)
        val returns = Type.getReturnType(method.desc)
        val body = MethodNode(Opcodes.ACC_PUBLIC, method.name, method.desc, null, null)
        body.instructions.add(VarInsnNode(Opcodes.ALOAD, 0))
        // Slot 0 holds this; long and double take two slots, so (int, long, Object) load from
        // slots 1, 2 and 4.
        var slot = 1
        for (arg in args) {
            body.instructions.add(VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot))
            slot += arg.size
        }
        body.instructions.add(
            when {
                // The interface method's descriptor is reused, so it must match the target
                // method's exactly.
                invoker != null -> MethodInsnNode(Opcodes.INVOKEVIRTUAL, owner, name, method.desc, false)
                // No argument means a getter, typed by the return; one argument means a setter,
                // typed by that argument.
                args.isEmpty() -> FieldInsnNode(Opcodes.GETFIELD, owner, name, returns.descriptor)
                else -> FieldInsnNode(Opcodes.PUTFIELD, owner, name, args[0].descriptor)
            },
        )
        // IRETURN becomes the matching variant, e.g. ARETURN for objects and RETURN for a void
        // setter.
        body.instructions.add(InsnNode(returns.getOpcode(Opcodes.IRETURN)))
        return body
    }

    private companion object {
        /**
         * Descriptors compared with AnnotationNode.desc.
         */
        const val MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;"
        const val ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;"
        const val INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;"
    }
}
