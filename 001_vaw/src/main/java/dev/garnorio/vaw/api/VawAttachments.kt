package dev.garnorio.vaw.api

import com.mojang.serialization.Codec
import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate
import net.fabricmc.fabric.api.attachment.v1.AttachmentType
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.resources.Identifier
import net.minecraft.world.item.ItemStack

/**
 * What a villager shows: saved with it and synced to every client, which draws it.
 */
object VawAttachments {
    /** The tool in hand while working. */
    val WORKING_TOOL: AttachmentType<ItemStack> = synced("working_tool", ItemStack.OPTIONAL_CODEC)

    /** An item carried in hand. */
    val HELD_ITEM: AttachmentType<ItemStack> = synced("held_item", ItemStack.OPTIONAL_CODEC)

    /** Food or a potion being consumed. */
    val HELD_CONSUMABLE: AttachmentType<ItemStack> = synced("held_consumable", ItemStack.OPTIONAL_CODEC)

    val REST_POSE: AttachmentType<RestPose> = synced("rest_pose", RestPose.CODEC)

    val FISHING_LINE: AttachmentType<FishingLine> = synced("fishing_line", FishingLine.CODEC)

    private fun <A : Any> synced(path: String, codec: Codec<A>): AttachmentType<A> =
        AttachmentRegistry.create(Identifier.fromNamespaceAndPath("vaw", path)) { builder ->
            builder.persistent(codec).syncWith(ByteBufCodecs.fromCodecWithRegistries(codec), AttachmentSyncPredicate.all())
        }
}
