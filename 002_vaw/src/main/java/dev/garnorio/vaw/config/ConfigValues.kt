package dev.garnorio.vaw.config

/** One decoded setting set; a key it doesn't carry resolves to its default. */
class ConfigValues(private val values: Map<String, Any>) {
    /**
     * The cast holds only while each name maps to a value of its key's type.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(key: ConfigKey<T>): T = (values[key.name] ?: key.default) as T

    fun <T : Any> with(key: ConfigKey<T>, value: T): ConfigValues =
        ConfigValues(values + (key.name to value))
}
