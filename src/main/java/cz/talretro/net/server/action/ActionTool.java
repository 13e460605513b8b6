package cz.talretro.net.server.action;

import cz.talretro.api.CustomDetail;
import cz.talretro.api.DetailParameters;
import cz.talretro.api.ListParameters;
import cz.talretro.net.server.http.error.UnsupportedParameterValueException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

/**
 * Reading of the output parameters of a request: detail level ("detail"), relations, includes,
 * mode and parameter maps such as "filter[kod]=ABC".
 */
public final class ActionTool {

    /**
     * Only this exact prefix selects a custom detail. Any other value must be a level name, e.g.
     * "full".
     */
    private static final String CUSTOM_PREFIX = "custom:";

    private ActionTool() {
    }

    /**
     * @param mode value of the "mode" parameter, or null
     * @return the mode, or null for none
     * @throws UnsupportedParameterValueException for an unknown mode
     */
    public static ListParameters.InfoMode getMode(String mode) {
        if (mode == null || mode.isEmpty()) {
            return null;
        }
        for (ListParameters.InfoMode m : ListParameters.InfoMode.values()) {
            // Requests write modes with '-' and the constants use '_', so "dry-run" matches
            // dry_run. The match is case-sensitive.
            if (m.name().equals(mode.replace('-', '_'))) {
                return m;
            }
        }
        throw new UnsupportedParameterValueException("mode", ListParameters.InfoMode.values());
    }

    /**
     * @param detail "id", "summary", "full", "all" or "custom:kod,nazev,polozky(kod,cena)"; null
     *        for the default level
     * @param relations relation names separated by commas, or null
     * @param dryRun the records are previews of an unsaved import
     * @param suggest the records are a whisperer listing
     * @param addonInfo additional information ("all", "items") separated by commas, or null
     * @throws UnsupportedParameterValueException for an unknown level or additional information
     */
    public static DetailParameters createDetailParameters(String detail, String relations, boolean dryRun,
            boolean suggest, String addonInfo) {
        DetailParameters dp = new DetailParameters();
        // A null or empty detail leaves the default level that DetailParameters starts with.
        if (detail != null && !detail.isEmpty()) {
            if (detail.startsWith(CUSTOM_PREFIX)) {
                dp.setInfo(ListParameters.Info.custom);
                dp.setCustomDetail(parseCustomDetail(detail.substring(CUSTOM_PREFIX.length())));
            } else {
                dp.setInfo(parseEnum(ListParameters.Info.class, "detail", detail));
            }
        }
        // RelationHandlerImpl compares the relation names in lower case
        dp.setRelations(new LinkedHashSet<>(splitList(relations == null ? null : relations.toLowerCase())));
        // When both flags are set, dryRun wins and suggest is ignored.
        if (dryRun) {
            dp.setMode(ListParameters.InfoMode.dry_run);
        } else if (suggest) {
            dp.setMode(ListParameters.InfoMode.suggest);
        }
        // Repeated values collapse to one entry. A null or blank addonInfo gives an empty set, not
        // null.
        Set<ListParameters.AddonInfo> addons = EnumSet.noneOf(ListParameters.AddonInfo.class);
        for (String a : splitList(addonInfo)) {
            addons.add(parseEnum(ListParameters.AddonInfo.class, "addonInfo", a));
        }
        dp.setAddonInfo(addons);
        return dp;
    }

    /**
     * @param includes value of the "includes" parameter: paths separated by commas, or null
     * @return the paths, without blanks; empty when none are given
     */
    public static Collection<String> updateIncludes(String includes) {
        return splitList(includes);
    }

    /**
     * @return the query parameters named "{name}[key]", by key, with their first value; e.g.
     *         "filter[kod]=ABC" gives "kod" -> "ABC"
     */
    public static Map<String, String> getMap(UriInfo uriInfo, String name) {
        Map<String, String> map = new LinkedHashMap<>();
        String prefix = name + "[";
        MultivaluedMap<String, String> params = uriInfo.getQueryParameters();
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            String key = e.getKey();
            // The length check drops "filter[]", which has an empty key. A parameter with no
            // values is skipped, and only the first value of a repeated key is kept.
            if (key.startsWith(prefix) && key.endsWith("]") && key.length() > prefix.length() + 1
                    && !e.getValue().isEmpty()) {
                map.put(key.substring(prefix.length(), key.length() - 1), e.getValue().get(0));
            }
        }
        return map;
    }

    private static <E extends Enum<E>> E parseEnum(Class<E> type, String parameterName, String value) {
        for (E e : type.getEnumConstants()) {
            // Surrounding blanks are ignored, but the case must match the constant exactly.
            if (e.name().equals(value.trim())) {
                return e;
            }
        }
        throw new UnsupportedParameterValueException(parameterName, type.getEnumConstants());
    }

    private static List<String> splitList(String value) {
        List<String> list = new ArrayList<>();
        if (value != null) {
            for (String part : value.split(",")) {
                // Blank parts are dropped, so "a,,b " gives [a, b].
                if (!part.trim().isEmpty()) {
                    list.add(part.trim());
                }
            }
        }
        return list;
    }

    /**
     * Parses "kod,nazev,polozky(kod,cena)": plain names are properties, "name(...)" is the choice
     * for the relation "name".
     */
    static CustomDetail parseCustomDetail(String text) {
        CustomDetail cd = new CustomDetail();
        int depth = 0;
        int start = 0;
        // The loop runs one step past the end and treats that step as a ',', so the last item is
        // added without a separate step after the loop.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ',';
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                addCustomItem(cd, text.substring(start, i).trim());
                start = i + 1;
            }
        }
        // Nested lists are checked by the recursive call on their own text. Here a leftover '(' is
        // rejected, e.g. "kod,polozky(kod".
        if (depth != 0) {
            throw new UnsupportedParameterValueException("detail", "Unbalanced parentheses in '" + text + "'");
        }
        return cd;
    }

    private static void addCustomItem(CustomDetail cd, String item) {
        if (item.isEmpty()) {
            return;
        }
        int paren = item.indexOf('(');
        // paren > 0 requires a name before '(', so "(kod)" is kept as a plain property. The inner
        // text is parsed recursively, so relations can nest to any depth.
        if (paren > 0 && item.endsWith(")")) {
            cd.relations.put(item.substring(0, paren).trim(), parseCustomDetail(item.substring(paren + 1, item.length() - 1)));
        } else {
            cd.properties.add(item);
        }
    }
}
