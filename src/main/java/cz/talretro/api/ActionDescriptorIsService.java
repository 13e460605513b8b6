package cz.talretro.api;

/** Whether an action is offered as a service of the mobile client. */
public enum ActionDescriptorIsService {
    /** Not a service. */
    NO,
    /** A service in the mobile client. */
    ON_MOBILE
}
