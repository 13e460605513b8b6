package cz.talretro.service;

import java.util.Set;

/**
 * Business logic whose records can be changed in bulk (several records at once).
 */
public interface WSMassUpdateableBL {

    /**
     * @return properties that a bulk change may set
     */
    Set<String> listMassUpdateProperties();
}
