package cz.talretro.service.dok.impl;

import cz.talretro.vo.dok.PolObch;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Polozky noveho obchodniho dokladu a ke kazde jeji zdrojove polozky, se kterymi se sparuje.
 */
public class ParovaniInfo {

    /**
     * Insertion order matches the cisRad numbering given to the new items.
     */
    private final Map<PolObch, List<PolObch>> polozky = new LinkedHashMap<>();

    /** Nova polozka a jeji zdrojove polozky, v poradi polozek dokladu. */
    public Map<PolObch, List<PolObch>> getPolozky() {
        return polozky;
    }
}
