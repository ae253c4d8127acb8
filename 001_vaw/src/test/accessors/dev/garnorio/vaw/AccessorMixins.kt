/*
 * A JUnit launcher session listener. When the session opens, it reads every fabric.mod.json on the
 * class path, follows each mixin config it names, and groups the interface mixins by target class.
 * It then installs a ByteBuddy agent transformer. As each target class loads, the transformer
 * rewrites it with ASM: it adds the accessor interfaces and gives every @Accessor or @Invoker
 * method a public body. It only sees classes loaded after it is added, so this must run before the
 * targets load.
 */
package dev.garnorio.vaw

import com.google.gson.JsonParser
import java.lang.instrument.ClassFileTransformer
import java.security.ProtectionDomain
import net.bytebuddy.agent.ByteBuddyAgent
import org.junit.platform.launcher.LauncherSession
import org.junit.platform.launcher.LauncherSessionListener
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodNode

/**
 * Applies the accessor mixins of every mod on the test class path before any test class loads, as
 * the loader would: each target class gets the accessor interface, and each accessor or invoker
 * method reads or writes the named field or calls the named method. Inject mixins are not applied;
 * the test worlds call their hooks. The core's tests and the after-work tests compile this file.
 */
class AccessorMixins : LauncherSessionListener {
    override fun launcherSessionOpened(session: LauncherSession) {
        val loader = AccessorMixins::class.java.classLoader
        val byTarget = HashMap<String, MutableList<ClassNode>>()
        for (mod in loader.getResources("fabric.mod.json")) {
            // A mod file with no "mixins" array is skipped.
            val configs = JsonParser.parseString(mod.readText()).asJsonObject.getAsJsonArray("mixins") ?: continue
            for (config in configs) {
                // A config entry is either a bare resource name or an object whose "config" field
                // names the resource.
                val name = if (config.isJsonObject) config.asJsonObject.get("config").asString else config.asString
                val json = JsonParser.parseString(loader.getResource(name)!!.readText()).asJsonObject
                // Class names from the common, client and server lists are all taken.
                val mixins = listOf("mixins", "client", "server").flatMap { json.getAsJsonArray(it)?.toList().orEmpty() }
                for (mixin in mixins) {
                    val node = ClassNode()
                    val file = (json.get("package").asString + "." + mixin.asString).replace('.', '/') + ".class"
                    ClassReader(loader.getResourceAsStream(file)!!.readBytes()).accept(node, 0)
                    // Only interfaces are kept; class mixins are skipped.
                    if (node.access and Opcodes.ACC_INTERFACE == 0) continue
                    // The @Mixin value is a list of ASM Types. Their slash-separated internal
                    // names match the class names the transformer receives.
                    val target = annotation(node.visibleAnnotations, node.invisibleAnnotations, MIXIN)?.let { value(it) as List<*> }
                    target?.forEach { byTarget.getOrPut((it as Type).internalName) { ArrayList() } += node }
                }
            }
        }
        // Returning null from transform leaves the class as it was, which happens for every class
        // with no accessors.
        ByteBuddyAgent.install().addTransformer(object : ClassFileTransformer {
            override fun transform(loader: ClassLoader?, name: String?, redefined: Class<*>?, domain: ProtectionDomain?, bytes: ByteArray): ByteArray? =
                byTarget[name]?.let { apply(bytes, it) }
        })
    }

    private fun apply(bytes: ByteArray, accessors: List<ClassNode>): ByteArray {
        val target = ClassNode()
        ClassReader(bytes).accept(target, 0)
        for (accessor in accessors) {
            target.interfaces.add(accessor.name)
            for (method in accessor.methods) {
                val invoker = annotation(method.visibleAnnotations, method.invisibleAnnotations, INVOKER)
                // A method with neither annotation is skipped. Otherwise the annotation's value
                // names the target member.
                val named = value(invoker ?: annotation(method.visibleAnnotations, method.invisibleAnnotations, ACCESSOR) ?: continue) as String
                val args = Type.getArgumentTypes(method.desc)
                val result = Type.getReturnType(method.desc)
                val impl = MethodNode(Opcodes.ACC_PUBLIC, method.name, method.desc, null, null)
                impl.visitVarInsn(Opcodes.ALOAD, 0)
                // Slot 0 holds this. Each argument advances the slot by its size, so (long, int)
                // loads from slots 1 and 3.
                var slot = 1
                for (arg in args) impl.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot).also { slot += arg.size }
                when {
                    // The call reuses the accessor's own descriptor, so the target must have an
                    // instance method with exactly that signature.
                    invoker != null -> impl.visitMethodInsn(Opcodes.INVOKEVIRTUAL, target.name, named, method.desc, false)
                    // With no arguments the method is a getter, reading a field of the return
                    // type. With arguments it is a setter, writing a field of the first argument's
                    // type.
                    args.isEmpty() -> impl.visitFieldInsn(Opcodes.GETFIELD, target.name, named, result.descriptor)
                    else -> impl.visitFieldInsn(Opcodes.PUTFIELD, target.name, named, args[0].descriptor)
                }
                // For a void result this gives a plain RETURN, so setters and void invokers end
                // correctly.
                impl.visitInsn(result.getOpcode(Opcodes.IRETURN))
                impl.visitMaxs(0, 0)
                target.methods.add(impl)
            }
        }
        // COMPUTE_MAXS fills in the stack and local sizes left at zero above. The generated bodies
        // have no branches, so they need no stack map frames.
        return ClassWriter(ClassWriter.COMPUTE_MAXS).also { target.accept(it) }.toByteArray()
    }

    /**
     * Both lists are searched, since an annotation sits in one or the other depending on its
     * retention.
     */
    private fun annotation(visible: List<AnnotationNode>?, invisible: List<AnnotationNode>?, desc: String): AnnotationNode? =
        (visible.orEmpty() + invisible.orEmpty()).firstOrNull { it.desc == desc }

    /**
     * ASM keeps annotation values as a flat name, value, name, value list; chunked(2) pairs them.
     */
    private fun value(annotation: AnnotationNode): Any? = annotation.values?.chunked(2)?.firstOrNull { it[0] == "value" }?.get(1)

    private companion object {
        const val MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;"
        const val ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;"
        const val INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;"
    }
}
