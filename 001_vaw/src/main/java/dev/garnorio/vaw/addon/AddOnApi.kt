/*
 * Declares an opt-in marker; code using anything it marks must opt in, and the ERROR level makes
 * use without opt-in fail to compile.
 */
package dev.garnorio.vaw.addon

import kotlin.RequiresOptIn
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Marks the core's add-on SPI; using it requires an explicit opt-in.
 */
@RequiresOptIn(
    message = "The core's add-on SPI: only add-on jars built in this repository may use it, " +
        "and it changes with the core.",
    level = RequiresOptIn.Level.ERROR,
)
/**
 * BINARY keeps the marker in the built jar, so callers in other modules must still opt in.
 */
@Retention(AnnotationRetention.BINARY)
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.CONSTRUCTOR,
)
annotation class AddOnApi
