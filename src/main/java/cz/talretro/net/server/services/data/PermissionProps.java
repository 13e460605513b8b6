package cz.talretro.net.server.services.data;

import java.util.List;

/**
 * The rights of a user to one evidence: the kind of access (e.g. "plne", "cteni",
 * "nepripustne") and the features allowed on top of it.
 */
public class PermissionProps {

    private final String permissionsType;

    private final List<String> allowedFeatures;

    /**
     * The list is kept and returned as passed, so a change made to it by the caller shows here
     * too.
     */
    public PermissionProps(String permissionsType, List<String> allowedFeatures) {
        this.permissionsType = permissionsType;
        this.allowedFeatures = allowedFeatures;
    }

    public String getPermissionsType() {
        return permissionsType;
    }

    public List<String> getAllowedFeatures() {
        return allowedFeatures;
    }
}
