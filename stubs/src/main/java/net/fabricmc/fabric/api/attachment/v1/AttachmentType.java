// Stand-in for Fabric API's net.fabricmc.fabric.api.attachment.v1.AttachmentType: only what this project uses (see README).
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * A plain key for data attached to a target (an entity). The values themselves live on the target
 * (see {@link AttachmentTarget}); the key only carries its id and how it is saved and synced.
 */
public final class AttachmentType<A> {
    private final Identifier identifier;
    private final Codec<A> persistenceCodec;
    private final StreamCodec<?, A> syncCodec;
    private final AttachmentSyncPredicate syncPredicate;

    AttachmentType(Identifier identifier, Codec<A> persistenceCodec, StreamCodec<?, A> syncCodec,
                   AttachmentSyncPredicate syncPredicate) {
        this.identifier = identifier;
        this.persistenceCodec = persistenceCodec;
        this.syncCodec = syncCodec;
        this.syncPredicate = syncPredicate;
    }

    public Identifier identifier() {
        return identifier;
    }

    /** The codec the value is saved with, or null when it is not saved. */
    public Codec<A> persistenceCodec() {
        return persistenceCodec;
    }

    public boolean isPersistent() {
        return persistenceCodec != null;
    }

    /** Whether the value is sent to clients. */
    public boolean isSynced() {
        return syncCodec != null;
    }

    /** Who the value is sent to, or null when it is not synced. */
    public AttachmentSyncPredicate syncPredicate() {
        return syncPredicate;
    }

    @Override
    public String toString() {
        return "AttachmentType[" + identifier + "]";
    }
}
