// Stand-in for Fabric API's net.fabricmc.fabric.api.attachment.v1.AttachmentTarget: only what this project uses (see README).
package net.fabricmc.fabric.api.attachment.v1;

/**
 * Something that holds attachment values by {@link AttachmentType}. In the game Fabric adds these
 * methods to Entity; the stand-in's Entity keeps the values itself.
 */
public interface AttachmentTarget {
    /** The value, or null when there is none. */
    <A> A getAttached(AttachmentType<A> type);

    /** Sets the value (null removes it) and returns the previous one. */
    <A> A setAttached(AttachmentType<A> type, A value);

    /** Removes the value and returns it. */
    <A> A removeAttached(AttachmentType<A> type);

    boolean hasAttached(AttachmentType<?> type);
}
