package cz.talretro.vo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Souhrnne informace o firme adresare: pojmenovane hodnoty (napr. soucty dokladu) v poradi, v
 * jakem byly pridany.
 */
public class SouhrnInfo {

    /**
     * Insertion order is kept, so callers see values in the order they were added.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Prida (nebo prepise) hodnotu.
     */
    public void put(String name, Object value) {
        // Overwriting keeps the name's original position in the order.
        values.put(name, value);
    }

    /**
     * @return hodnoty podle jmena v poradi pridani
     */
    public Map<String, Object> getValues() {
        // A read-only view that still shows later puts.
        return Collections.unmodifiableMap(values);
    }
}
