package cz.talretro.api.changes;

import cz.talretro.api.EvidenceType;

import java.util.Date;
import java.util.Set;

/**
 * One entry of the change log: a record of an evidence created, updated or deleted in a version.
 */
public class Change {

    /**
     * This is a long, matching the global version in ChangeList.
     */
    public final long inVersion;
    public final ChangeType changeType;
    public final EvidenceType evidenceType;
    public final int id;
    public final Set<String> extIds;
    public final Date timestamp;

    public Change(long inVersion, ChangeType changeType, EvidenceType evidenceType, int id, Set<String> extIds, Date timestamp) {
        this.inVersion = inVersion;
        this.changeType = changeType;
        this.evidenceType = evidenceType;
        this.id = id;
        // The set is stored as given, without a copy.
        this.extIds = extIds;
        // Date is mutable, and it is stored without a copy.
        this.timestamp = timestamp;
    }
}
