package cz.talretro.api;

/** Whether records of an evidence can be imported. */
public enum ImportStatus {
    /** Imported directly into the evidence. */
    ALLOWED,
    /** Imported only through another evidence (e.g. items through their document). */
    NOT_DIRECT,
    /** Not imported at all. */
    DISALLOWED
}
