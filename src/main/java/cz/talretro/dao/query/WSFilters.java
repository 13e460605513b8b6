/*
 * Builds condition trees from simple comparisons, AND/OR groups and negations through static
 * factories, and writes them out with a single render pass driven by a Renderer that decides how
 * property paths and values appear. toHql binds values as numbered named parameters; toSqlString
 * and toWql write values as literals through LiteralRenderer, SQL mapping properties to columns.
 * The renderer's wql flag switches the text of like operators, empty IN lists and empty groups.
 * applyValSettingsToFilter changes simple filter values in place, so it has to run before
 * rendering when stored letter case should be matched.
 */
package cz.talretro.dao.query;

import cz.talretro.config.WSValSetting;
import cz.talretro.dao.WSMapping;
import cz.talretro.dao.query.WSQueryConstants.FilterType;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSIdable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Filtry (podminky) nad vlastnostmi value objektu a tovarni metody pro ne.
 * <p>
 * Filtr se vypise jako podminka HQL ({@link WSFilter#toHql(Function, Map)}) s pojmenovanymi
 * parametry, jako SQL nad sloupci tabulky ({@link WSFilter#toSqlString(WSMapping, Class)}) nebo
 * jako text WQL ({@link WSFilter#toWql()}).
 */
public final class WSFilters {

    private WSFilters() {
    }

    public static WSFilter eq(String property, Object value) {
        return new SimpleFilter(property, FilterType.EQUALS, value);
    }

    public static WSFilter ge(String property, Object value) {
        return new SimpleFilter(property, FilterType.GREATER_EQUALS, value);
    }

    public static WSFilter le(String property, Object value) {
        return new SimpleFilter(property, FilterType.LESS_EQUALS, value);
    }

    public static WSFilter in(String property, Collection<?> values) {
        return new SimpleFilter(property, FilterType.IN, values);
    }

    /**
     * Hodnota je prvkem kolekce, kterou je vlastnost (napr. vazba M:N).
     */
    public static WSFilter inElements(String property, Object value) {
        return new SimpleFilter(property, FilterType.IN_ELEMENTS, value);
    }

    public static WSFilter isNull(String property) {
        return new SimpleFilter(property, FilterType.IS_NULL, null);
    }

    public static WSFilter isNotNull(String property) {
        return new SimpleFilter(property, FilterType.IS_NOT_NULL, null);
    }

    public static WSFilter contains(String property, String text) {
        return new SimpleFilter(property, FilterType.CONTAINS, text);
    }

    public static WSFilter ends(String property, String text) {
        return new SimpleFilter(property, FilterType.ENDS, text);
    }

    public static WSFilter and(WSFilter... filters) {
        // With no filters given, the group renders as "1 = 1" for and and "1 = 0" for or outside
        // WQL.
        return new GroupFilter(true, Arrays.asList(filters));
    }

    public static WSFilter or(WSFilter... filters) {
        return new GroupFilter(false, Arrays.asList(filters));
    }

    /**
     * @return zadane filtry bez null
     */
    public static WSFilter[] retainNonNullFilters(WSFilter... filters) {
        return Arrays.stream(filters).filter(Objects::nonNull).toArray(WSFilter[]::new);
    }

    /**
     * Spoji filtry, ktere nejsou null, pres AND.
     *
     * @return null, kdyz zadny filtr nezbyl; jediny zbyly filtr tak, jak je
     */
    public static WSFilter andSkipNulls(WSFilter... filters) {
        WSFilter[] nonNull = retainNonNullFilters(filters);
        if (nonNull.length == 0) {
            return null;
        }
        // A single remaining filter is returned as it is, so no one-element group is made; e.g.
        // andSkipNulls(f, null) is f itself.
        return nonNull.length == 1 ? nonNull[0] : and(nonNull);
    }

    /**
     * Upravi textove hodnoty filtru podle validacniho nastaveni vlastnosti tak, jak se ukladaji
     * (velka/mala pismena), aby se porovnavaly se stejnym tvarem hodnot. Meni filtr na miste.
     */
    public static void applyValSettingsToFilter(WSFilter filter, WSValueObjectBL<?> voBL) {
        // Descends through groups and negations; only simple filters whose property sets upper or
        // lower case change, and upper wins when both are set.
        if (filter instanceof GroupFilter) {
            for (WSFilter child : ((GroupFilter) filter).filters) {
                applyValSettingsToFilter(child, voBL);
            }
        } else if (filter instanceof NotFilter) {
            applyValSettingsToFilter(((NotFilter) filter).filter, voBL);
        } else if (filter instanceof SimpleFilter) {
            SimpleFilter simple = (SimpleFilter) filter;
            WSValSetting setting = voBL.getValidationSetting(simple.property);
            if (setting != null && (setting.isUpperCase() || setting.isLowerCase())) {
                boolean upper = setting.isUpperCase();
                if (simple.value instanceof String) {
                    simple.value = changeCase((String) simple.value, upper);
                } else if (simple.value instanceof Collection) {
                    // A collection value (IN) is replaced by a new list where only String elements
                    // change case, so a set becomes a list.
                    simple.value = ((Collection<?>) simple.value).stream()
                            .map(v -> v instanceof String ? changeCase((String) v, upper) : v)
                            .collect(Collectors.toList());
                }
            }
        }
    }

    private static String changeCase(String s, boolean upper) {
        // toUpperCase and toLowerCase without arguments use the JVM's default locale.
        return upper ? s.toUpperCase() : s.toLowerCase();
    }

    /**
     * Filtr, tj. podminka nad vlastnostmi value objektu.
     */
    public abstract static class WSFilter {

        /**
         * Each subclass writes itself through the renderer; the public output methods differ only
         * in the renderer they pass.
         */
        abstract String render(Renderer r);

        /**
         * Podminka HQL ({@code where}) s pojmenovanymi parametry. Parametry se pridavaji do
         * {@code params} pod jmeny {@code p0, p1, ...} (pokracuje se za tim, co v mape uz je);
         * hodnota parametru operatoru {@code in} je kolekce ({@code Query.setParameter} ji
         * dosadi jako seznam).
         *
         * @param paths cesta HQL k vlastnosti (napr. {@code "kod"} na {@code "o.kod"});
         *        dostava i cesty pres vazby ({@code "firma.kod"})
         * @param params parametry dotazu
         */
        public String toHql(Function<String, String> paths, Map<String, Object> params) {
            return render(new Renderer() {
                @Override
                String path(String property) {
                    return paths.apply(property);
                }

                @Override
                String value(Object value) {
                    // The name comes from the map size: with p0 and p1 already there the next is
                    // p2, so the map must hold only parameters numbered this way.
                    String name = "p" + params.size();
                    // Collections are bound as a new ArrayList, so the parameter is a list even
                    // for a set, and later changes to the filter's collection do not reach it.
                    params.put(name, value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value);
                    return ":" + name;
                }

                @Override
                String values(Collection<?> values) {
                    // An IN list is bound as one parameter, giving "p in (:p0)" with the whole
                    // list as p0.
                    return value(values);
                }
            });
        }

        /**
         * Podminka SQL nad sloupci tabulky value objektu, hodnoty jako literaly (text pro
         * popis evidence, ne k provedeni).
         */
        public String toSqlString(WSMapping mapping, Class<?> voClass) {
            return render(new LiteralRenderer(false) {
                @Override
                String path(String property) {
                    // Properties without a column, such as collections or unmapped ones, stay as
                    // their property name.
                    return mapping.existsColumn(voClass, property) ? mapping.convertToColumn(voClass, property) : property;
                }
            });
        }

        /**
         * Filtr jako text WQL.
         */
        public String toWql() {
            return toWql(Function.identity());
        }

        /**
         * Filtr jako text WQL, jmena vlastnosti prevedena funkci {@code propertyNames}.
         */
        public String toWql(Function<String, String> propertyNames) {
            return render(new LiteralRenderer(true) {
                @Override
                String path(String property) {
                    return propertyNames.apply(property);
                }
            });
        }
    }

    /**
     * Porovnani jedne vlastnosti s hodnotou.
     */
    public static class SimpleFilter extends WSFilter {

        private final String property;
        private final FilterType type;
        /**
         * Not final because applyValSettingsToFilter replaces it.
         */
        private Object value;

        public SimpleFilter(String property, FilterType type, Object value) {
            this.property = property;
            this.type = type;
            this.value = value;
        }

        @Override
        String render(Renderer r) {
            String p = r.path(property);
            switch (type) {
                case EQUALS:
                    // A null value turns equality into "is null" and inequality into "is not
                    // null", since comparing with null in SQL never matches.
                    return value == null ? p + " is null" : p + " = " + r.value(value);
                case NOT_EQUALS:
                    return value == null ? p + " is not null" : p + " <> " + r.value(value);
                case LESS:
                    return p + " < " + r.value(value);
                case LESS_EQUALS:
                    return p + " <= " + r.value(value);
                case GREATER:
                    return p + " > " + r.value(value);
                case GREATER_EQUALS:
                    return p + " >= " + r.value(value);
                case CONTAINS:
                    return like(r, p, "like", "%", "%");
                case BEGINS:
                    return like(r, p, "begins", "", "%");
                case ENDS:
                    return like(r, p, "ends", "%", "");
                case IN:
                    Collection<?> values = (Collection<?>) value;
                    // An empty list becomes the always-false "1 = 0" outside WQL, where "in ()" is
                    // not valid; WQL keeps "p in ()".
                    if (values.isEmpty() && !r.wql) {
                        return "1 = 0";
                    }
                    return p + " in (" + r.values(values) + ")";
                case IN_ELEMENTS:
                    // Value and path are reversed here: "value member of p", p being a collection
                    // path.
                    return r.value(value) + " member of " + p;
                case IS_NULL:
                    return p + " is null";
                case IS_NOT_NULL:
                    return p + " is not null";
                default:
                    // Filter types not handled above end here.
                    throw new IllegalStateException("Neznamy typ filtru " + type);
            }
        }

        /**
         * E.g. CONTAINS with "50%_a" gives in HQL "p like :p0 escape '\'" with p0 = "%50\%\_a%",
         * and in WQL "p like '50%_a'" with the operator word kept and no wildcards added.
         */
        private String like(Renderer r, String p, String wqlOperator, String before, String after) {
            String text = String.valueOf(value);
            if (r.wql) {
                return p + " " + wqlOperator + " " + r.value(text);
            }
            // Backslashes are escaped first, so the backslashes added before % and _ are not
            // doubled again.
            String escaped = text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            return p + " like " + r.value(before + escaped + after) + " escape '\\'";
        }
    }

    /**
     * Filtry spojene pres AND nebo OR.
     */
    public static class GroupFilter extends WSFilter {

        private final boolean and;
        private final List<WSFilter> filters;

        public GroupFilter(boolean and, List<WSFilter> filters) {
            this.and = and;
            this.filters = filters;
        }

        public boolean isAnd() {
            return and;
        }

        public List<WSFilter> getFilters() {
            // Read-only view for callers; applyValSettingsToFilter still reaches the children
            // through the field.
            return Collections.unmodifiableList(filters);
        }

        @Override
        String render(Renderer r) {
            List<String> parts = new ArrayList<>();
            for (WSFilter f : filters) {
                String s = f.render(r);
                // Empty strings come from empty WQL groups; skipping them keeps a nested empty
                // group from leaving a dangling and/or.
                if (!s.isEmpty()) {
                    parts.add(s);
                }
            }
            if (parts.isEmpty()) {
                // No parts: WQL writes nothing, otherwise the neutral condition, true for and,
                // false for or.
                return r.wql ? "" : and ? "1 = 1" : "1 = 0";
            }
            if (parts.size() == 1) {
                return parts.get(0);
            }
            // E.g. and(eq("a", 1), eq("b", 2)) in HQL with paths giving o.a and o.b renders "(o.a
            // = :p0 and o.b = :p1)".
            return "(" + String.join(and ? " and " : " or ", parts) + ")";
        }
    }

    /**
     * Negace filtru.
     */
    public static class NotFilter extends WSFilter {

        private final WSFilter filter;

        public NotFilter(WSFilter filter) {
            this.filter = filter;
        }

        public WSFilter getFilter() {
            return filter;
        }

        @Override
        String render(Renderer r) {
            String inner = filter.render(r);
            // A group already in parentheses is not wrapped again, so not(and(x, y)) gives "not (x
            // and y)"; a simple filter or single-part group gets its own parentheses.
            return filter instanceof GroupFilter && inner.startsWith("(") ? "not " + inner : "not (" + inner + ")";
        }
    }

    /**
     * Jak se vypisuji cesty k vlastnostem a hodnoty.
     */
    abstract static class Renderer {

        /**
         * Read by render methods to choose the WQL forms over SQL/HQL ones.
         */
        final boolean wql;

        Renderer() {
            this(false);
        }

        Renderer(boolean wql) {
            this.wql = wql;
        }

        abstract String path(String property);

        abstract String value(Object value);

        abstract String values(Collection<?> values);
    }

    /**
     * Hodnoty jako literaly (SQL nebo WQL).
     */
    static class LiteralRenderer extends Renderer {

        LiteralRenderer(boolean wql) {
            super(wql);
        }

        @Override
        String path(String property) {
            // Property names pass unchanged unless a subclass maps them.
            return property;
        }

        @Override
        String value(Object value) {
            // Literal forms: null, numbers and booleans unquoted, WSIdable by its id unquoted,
            // dates formatted and quoted, anything else quoted from toString.
            if (value == null) {
                return "null";
            } else if (value instanceof Number || value instanceof Boolean) {
                return value.toString();
            } else if (value instanceof WSIdable) {
                return String.valueOf(((WSIdable) value).getId());
            } else if (value instanceof Calendar) {
                return quote(formatDate(((Calendar) value).getTime()));
            } else if (value instanceof Date) {
                return quote(formatDate((Date) value));
            }
            return quote(value.toString());
        }

        @Override
        String values(Collection<?> values) {
            // E.g. values 1 and "a'b" give "1, 'a''b'".
            return values.stream().map(this::value).collect(Collectors.joining(", "));
        }

        private String formatDate(Date date) {
            String time = new SimpleDateFormat("HH:mm:ss").format(date);
            String day = new SimpleDateFormat("yyyy-MM-dd").format(date);
            // Times are read in the JVM's default time zone; exactly midnight writes only
            // yyyy-MM-dd, otherwise date and time joined by T in WQL and a space in SQL.
            if ("00:00:00".equals(time)) {
                return day;
            }
            return day + (wql ? "T" : " ") + time;
        }

        private static String quote(String s) {
            // Single quotes inside are doubled, following SQL string literal rules.
            return "'" + s.replace("'", "''") + "'";
        }
    }
}
