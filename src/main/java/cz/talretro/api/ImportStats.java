package cz.talretro.api;

/** Counts of an import: records created, deleted and failed. */
public class ImportStats {

    private int created;
    private int deleted;
    /**
     * Only singleFailed and addStats ever change failed; there is no increment for it.
     */
    private int failed;

    /** Stats of an import that created one record. */
    public static ImportStats singleCreated() {
        // Only created is set; deleted and failed stay 0.
        ImportStats stats = new ImportStats();
        stats.created = 1;
        return stats;
    }

    /** Stats of an import of one record that failed. */
    public static ImportStats singleFailed() {
        ImportStats stats = new ImportStats();
        stats.failed = 1;
        return stats;
    }

    /** Counts one created record. */
    public void incCreated(Object createdRecord) {
        // The record is only counted; createdRecord itself is not used.
        created++;
    }

    /** Counts one deleted record. */
    public void incDeleted() {
        deleted++;
    }

    /** Adds the counts of other stats to these. */
    public void addStats(ImportStats other) {
        // Adds all three counts; other must not be null.
        created += other.created;
        deleted += other.deleted;
        failed += other.failed;
    }

    public int getCreated() {
        return created;
    }

    public int getDeleted() {
        return deleted;
    }

    public int getFailed() {
        return failed;
    }
}
