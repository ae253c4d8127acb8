// Stand-in for Fabric API's net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry: only what this project uses (see README).
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** Creates attachment types and keeps them by id. */
public final class AttachmentRegistry {
    private static final Map<Identifier, AttachmentType<?>> TYPES = new LinkedHashMap<>();

    private AttachmentRegistry() {
    }

    /** Builds a type with the settings the consumer makes and registers it under its id. */
    public static <A> AttachmentType<A> create(Identifier id, Consumer<Builder<A>> settings) {
        Builder<A> builder = new Builder<>();
        settings.accept(builder);
        AttachmentType<A> type = new AttachmentType<>(id, builder.persistenceCodec, builder.syncCodec, builder.syncPredicate);
        synchronized (TYPES) {
            if (TYPES.containsKey(id)) throw new IllegalArgumentException("Attachment type " + id + " is already registered");
            TYPES.put(id, type);
        }
        return type;
    }

    /** The type registered under this id, or null. */
    public static AttachmentType<?> get(Identifier id) {
        synchronized (TYPES) {
            return TYPES.get(id);
        }
    }

    public static final class Builder<A> {
        private Codec<A> persistenceCodec;
        private StreamCodec<?, A> syncCodec;
        private AttachmentSyncPredicate syncPredicate;

        private Builder() {
        }

        /** Saves the value with the target, using this codec. */
        public Builder<A> persistent(Codec<A> codec) {
            this.persistenceCodec = codec;
            return this;
        }

        /** Sends the value to the players the predicate picks, using this codec. */
        public Builder<A> syncWith(StreamCodec<?, A> codec, AttachmentSyncPredicate predicate) {
            this.syncCodec = codec;
            this.syncPredicate = predicate;
            return this;
        }
    }
}
