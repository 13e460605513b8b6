package cz.talretro.net.server.services.data;

import java.util.List;

/**
 * Answer of a permissions request: the "permissions" element with the rights of the user to an
 * evidence.
 */
public class Permissions {

    private final PermissionProps permissions;

    /**
     * @param permissionsType kind of access, without the "typPristPrav." prefix
     * @param allowedFeatures features allowed on top of it
     */
    public Permissions(String permissionsType, List<String> allowedFeatures) {
        // The rights are nested in PermissionProps, so the answer carries them under a single
        // permissions element.
        this.permissions = new PermissionProps(permissionsType, allowedFeatures);
    }

    public PermissionProps getPermissions() {
        return permissions;
    }
}
