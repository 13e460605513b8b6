package cz.talretro.api.changes;

import java.util.List;

/**
 * One page of the change log: the changes in version order, the current global version and, when
 * there are more changes, the version the next page starts at (-1 when there is none).
 */
public class ChangeList {

    /**
     * This is the current global version when the page was read, not the version of the last
     * change listed.
     */
    public final long globalVersion;
    public final boolean hasNext;
    /**
     * This is -1 when hasNext is false, so test hasNext before using it.
     */
    public final long nextVersion;
    public final List<Change> changes;

    public ChangeList(long globalVersion, boolean hasNext, long nextVersion, List<Change> changes) {
        this.globalVersion = globalVersion;
        this.hasNext = hasNext;
        this.nextVersion = nextVersion;
        this.changes = changes;
    }
}
