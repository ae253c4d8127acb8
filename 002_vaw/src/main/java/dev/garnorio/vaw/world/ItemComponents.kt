package dev.garnorio.vaw.world

import net.minecraft.core.component.DataComponents
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.alchemy.PotionContents

/**
 * Item components carried as a map of names to strings, read from a stack and set onto one.
 * Only the names in [NAMES] are handled.
 */
object ItemComponents {

    const val POTION = "potion"
    val NAMES: Set<String> = setOf(POTION)

    fun read(stack: ItemStack): Map<String, String> {
        // There is no key when the component is missing, has no potion, or the potion is not
        // registered, and the map is then empty.
        val key = stack.get(DataComponents.POTION_CONTENTS)?.potion()?.orElse(null)?.unwrapKey()?.orElse(null)
        return if (key != null) mapOf(POTION to key.identifier().toString()) else emptyMap()
    }

    fun write(stack: ItemStack, components: Map<String, String>) {
        // An id that doesn't parse or an unknown potion leaves the stack unchanged. Other names
        // are ignored.
        components[POTION]?.let { raw ->
            Identifier.tryParse(raw)?.let { id ->
                BuiltInRegistries.POTION.get(id).ifPresent { holder ->
                    stack.set(DataComponents.POTION_CONTENTS, PotionContents(holder))
                }
            }
        }
    }
}
