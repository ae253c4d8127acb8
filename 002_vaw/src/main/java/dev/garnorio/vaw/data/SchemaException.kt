package dev.garnorio.vaw.data

/**
 * Thrown for any file the loader must refuse, carrying the authoring message that belongs
 * in the log.
 */
class SchemaException(message: String) : RuntimeException(message)
