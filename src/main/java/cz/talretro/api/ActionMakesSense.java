package cz.talretro.api;

/** When an action of an evidence can be offered: with or without a record, and in which form mode. */
public enum ActionMakesSense {
    /** Only on a record. */
    ONLY_WITH_INSTANCE,
    /** Only on a record that is not being edited. */
    ONLY_WITH_INSTANCE_AND_NOT_IN_EDIT,
    /** Only on the listing. */
    ONLY_WITHOUT_INSTANCE,
    /** Only on the listing, not while a new record is being created. */
    ONLY_WITHOUT_INSTANCE_AND_NOT_IN_CREATE,
    /** On the listing and on a record, not while it is being edited. */
    WITH_OR_WITHOUT_INSTANCE_AND_NOT_IN_EDIT
}
