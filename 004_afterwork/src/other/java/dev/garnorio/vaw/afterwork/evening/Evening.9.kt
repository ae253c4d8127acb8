/*
 * Holds the machinery for linking dynamic call sites and constants through bootstrap method
 * handles and caching each outcome in one of four cells. The site and constant helpers check a
 * bootstrap's result against the expected type in argument slot 2, and failure turns reflective
 * lookup exceptions into linkage errors. Keep stores either outcome once per cell, and get later
 * returns the value or rethrows the stored error.
 */
package dev.garnorio.vaw.afterwork.evening

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicReferenceArray
import net.minecraft.core.BlockPos
import net.minecraft.world.item.ItemStack

class Evening private constructor() {

    // Caches one bootstrap result or linkage failure per cell; bootstrap failures are rethrown
    // as BootstrapMethodError unless they already are an Error.
    private class BootstrapLinkage(
        val value: Any?, val error: LinkageError?,
    ) {
        fun get(): Any? {
            if (error != null) throw error
            return value
        }

        companion object {
            /**
             * Slots 0 to 3 exist, so any cell index outside that range throws.
             */
            val cells = AtomicReferenceArray<BootstrapLinkage?>(4)

            fun keep(cell: Int, value: Any?, error: LinkageError?): BootstrapLinkage? {
                // Only the first store into an empty cell wins, so racing threads all read back
                // the same linkage.
                cells.compareAndSet(cell, null, BootstrapLinkage(value, error))
                return cells[cell]
            }

            fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
                try {
                    val made = bootstrap.invokeWithArguments(*arguments)
                    if (made !is CallSite) throw ClassCastException()
                    // Argument slot 2 holds the expected type, and a call site whose target type
                    // differs is rejected.
                    if (made.target.type() != arguments[2])
                        throw WrongMethodTypeException()
                    return made
                } catch (problem: Error) {
                    throw problem
                } catch (problem: Throwable) {
                    throw BootstrapMethodError(problem)
                }
            }

            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    // Bootstrap handles that cannot take a Lookup first are refused before being
                    // invoked.
                    if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java)
                        throw BootstrapMethodError()
                    // Passing the result through an identity handle typed by the class in slot 2
                    // makes a value of the wrong class fail, and that failure is wrapped.
                    return MethodHandles.identity(arguments[2] as Class<*>)
                        .invoke(bootstrap.invokeWithArguments(*arguments))
                } catch (problem: Error) {
                    throw problem
                } catch (problem: Throwable) {
                    throw BootstrapMethodError(problem)
                }
            }

            fun failure(thrown: ReflectiveOperationException): LinkageError =
                if (thrown.cause is LinkageError) thrown.cause as LinkageError else
                    when (thrown) {
                        is IllegalAccessException -> IllegalAccessError(thrown.message)
                        is NoSuchMethodException -> NoSuchMethodError(thrown.message)
                        is NoSuchFieldException -> NoSuchFieldError(thrown.message)
                        else -> IncompatibleClassChangeError(thrown.message)
                    }.also { it.initCause(thrown.cause ?: thrown) }

            @Suppress("UNCHECKED_CAST")
            fun <T : Throwable> pass(thrown: Throwable?): RuntimeException { throw thrown as T }
        }
    }

}
