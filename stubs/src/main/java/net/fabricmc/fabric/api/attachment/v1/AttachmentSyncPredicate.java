// Stand-in for Fabric API's net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate: only what this project uses (see README).
package net.fabricmc.fabric.api.attachment.v1;

/** Which players an attachment is sent to. The stand-in sends nothing; it only keeps the choice. */
public final class AttachmentSyncPredicate {
    private static final AttachmentSyncPredicate ALL = new AttachmentSyncPredicate("all");

    private final String name;

    private AttachmentSyncPredicate(String name) {
        this.name = name;
    }

    /** Every player that can see the target. */
    public static AttachmentSyncPredicate all() {
        return ALL;
    }

    @Override
    public String toString() {
        return name;
    }
}
