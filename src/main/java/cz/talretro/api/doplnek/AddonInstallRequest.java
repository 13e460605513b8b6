package cz.talretro.api.doplnek;

import java.util.ArrayList;
import java.util.List;

/**
 * Pozadavek na instalaci (aktivaci) doplnku: objekty, ke kterym se doplnek instaluje.
 */
public class AddonInstallRequest {

    private final List<AddonTargetObject> objects = new ArrayList<>();

    /** Meniteny seznam cilovych objektu; volajici do nej pridava. */
    public List<AddonTargetObject> getObjects() {
        // Returns the field itself, not a copy, so objects added here become part of this request.
        return objects;
    }
}
