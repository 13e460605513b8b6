package cz.talretro.api.changes;

/**
 * The format in which a web hook receives the changes.
 */
public enum HookDataFormat {
    /**
     * ordinal() follows this order: XML 0, JSON 1.
     */
    XML, JSON
}
