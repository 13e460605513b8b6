package cz.talretro.api.changes;

/**
 * What happened to a record: it was created, updated or deleted.
 */
public enum ChangeType {
    /**
     * ordinal() follows this order: CREATE 0, UPDATE 1, DELETE 2.
     */
    CREATE, UPDATE, DELETE
}
