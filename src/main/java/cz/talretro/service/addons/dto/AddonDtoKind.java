package cz.talretro.service.addons.dto;

/**
 * Kind of an addon in the addon store.
 */
public enum AddonDtoKind {
    /** Addon run by a partner's integration, activated through its URLs. */
    INTEGRATION,
    /** Addon that is only a link to an outside application. */
    LINK
}
