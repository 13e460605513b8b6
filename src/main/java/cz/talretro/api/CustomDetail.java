package cz.talretro.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The properties a request chooses itself (detail level custom), e.g.
 * "custom:kod,nazev,polozky(kod,cena)": the properties of the record and, by relation name, the
 * choice for each relation.
 */
public class CustomDetail {

    /** Properties of the record, in the order given. */
    public final List<String> properties = new ArrayList<>();
    /** The choice for each relation, by relation name. */
    public final Map<String, CustomDetail> relations = new LinkedHashMap<>();
}
