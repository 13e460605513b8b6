/*
 * Builds a single HQL aggregate query over the evidence's value objects and turns its rows into
 * SumaceGroup results. createSumyInfo validates grouping, period, field and expression names
 * first, and collects the left joins that dotted paths and relations need into one shared alias
 * map. It then applies the evidence's current filters and module filter, and runs the query
 * through the evidence's session. The query's columns are laid out as group values, then sums,
 * then a count, and the result mapping depends on that order. Running balances accumulate across
 * groups in query order.
 */
package cz.talretro.service.dok.impl;

import cz.talretro.api.SumaceGroup;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.util.WSBeanUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.PersistenceException;

import org.hibernate.query.Query;

/**
 * Soucty vlastnosti zaznamu evidence (v jejim aktualnim filtru a modulu) seskupene podle vlastnosti
 * a obdobi data. Seskupuje se podle {@code groupBy} (vazba podle odkazovaneho zaznamu, i cesty pres
 * vazbu, napr. {@code mena.kod}), obdobim {@code period} = [vlastnost data, jednotka
 * year|month|day (vychozi month)]. Vyraz
 * {@code expression} je dalsi soucet ze scitatelnych vlastnosti, cisel a {@code + - * / ( )}.
 * S {@code includeBalances} nese kazda skupina i prubezne zustatky souctu.
 */
public class GroupedSumaceHelper {

    /**
     * A token is an identifier (a letter, then letters, digits, underscores or dots), an unsigned
     * number with an optional decimal part, or one operator or parenthesis. Leading whitespace is
     * skipped.
     */
    private static final Pattern TOKEN = Pattern.compile("\\s*(?:([A-Za-z][A-Za-z0-9_.]*)|(\\d+(?:\\.\\d+)?)|([-+*/()]))");
    private static final String EXPRESSION = "expression";

    private final WSValueObjectBLImpl<?> bl;
    private final List<String> fields;
    private final List<String> groupBy;
    private final List<String> orderBy;
    private final List<String> period;
    private final String expression;
    private final boolean includeBalances;

    public GroupedSumaceHelper(WSValueObjectBLImpl<?> bl, List<String> fields, List<String> groupBy, List<String> orderBy,
            List<String> period, String expression, boolean includeBalances) {
        this.bl = bl;
        this.fields = fields;
        this.groupBy = groupBy;
        this.orderBy = orderBy;
        this.period = period;
        this.expression = expression;
        this.includeBalances = includeBalances;
    }

    /**
     * Obdobi, podle ktereho se seskupuje: vlastnost data a jednotka.
     */
    public static class PeriodFilter {

        private final String propertyName;
        private final String unit;

        PeriodFilter(String propertyName, String unit) {
            this.propertyName = propertyName;
            this.unit = unit;
        }

        public String getPropertyName() {
            return propertyName;
        }
    }

    /**
     * @throws WSBusinessException kdyz obdobi neni vlastnost data s jednotkou year, month nebo day
     */
    public PeriodFilter parsePeriodFilter(List<String> period) throws WSBusinessException {
        // A one-element period defaults to month granularity. Empty lists, more than two elements
        // or any unit other than year, month or day are rejected.
        String unit = period.size() > 1 ? period.get(1) : "month";
        if (period.isEmpty() || period.size() > 2 || !List.of("year", "month", "day").contains(unit)) {
            throw new WSBusinessException(bl.getMessage("sumPeriodInvalid", "Neplatné období '%p'.", String.join(",", period)));
        }
        checkProperty(period.get(0));
        return new PeriodFilter(period.get(0), unit);
    }

    /**
     * @return skupiny se soucty v poradi {@code orderBy} (jinak v poradi skupin)
     */
    public Collection<SumaceGroup> createSumyInfo() throws WSBusinessException {
        Map<String, Object> params = new HashMap<>();
        Map<String, String> joins = new LinkedHashMap<>();
        List<String> groupNames = new ArrayList<>();
        List<String> groupExprs = new ArrayList<>();
        for (String p : groupBy) {
            checkProperty(p);
            groupNames.add(p);
            // A relation property is grouped by its joined alias, that is by the referenced record
            // itself. Other properties group by their path, joining any relation on the way.
            groupExprs.add(bl.getFkPropertyVoClazz(p) != null ? joins.computeIfAbsent(p, k -> "j" + joins.size()) : path(p, joins));
        }
        if (!period.isEmpty()) {
            PeriodFilter pf = parsePeriodFilter(period);
            String p = path(pf.propertyName, joins);
            // Period groups nest coarse to fine up to the chosen unit. For example, unit month
            // adds "date@year" with year(o.date) and "date@month" with month(o.date), but no day
            // group.
            for (String unit : List.of("year", "month", "day")) {
                groupNames.add(pf.propertyName + "@" + unit);
                groupExprs.add(unit + "(" + p + ")");
                if (unit.equals(pf.unit)) {
                    break;
                }
            }
        }
        // Sum names line up with the sum columns: one per field, plus "expression" when an
        // expression is given. count(o) is always the last column.
        List<String> sumNames = new ArrayList<>(fields);
        List<String> select = new ArrayList<>(groupExprs);
        for (String f : fields) {
            checkProperty(f);
            select.add("sum(" + path(f, joins) + ")");
        }
        if (expression != null && !expression.trim().isEmpty()) {
            sumNames.add(EXPRESSION);
            select.add("sum(" + expression(joins) + ")");
        }
        select.add("count(o)");

        StringBuilder hql = new StringBuilder("select ").append(String.join(", ", select)).append(" from ")
                .append(bl.getVoClass().getName()).append(" o");
        // Each collected relation becomes a left join in first-use order, aliased j0, j1 and so
        // on, so records with an empty relation still count.
        joins.forEach((rel, alias) -> hql.append(" left join o.").append(rel).append(' ').append(alias));
        // Null filters are skipped. With neither filter, the query has no where clause and covers
        // the whole table.
        WSFilter filter = WSFilters.andSkipNulls(bl.getAllFilters(), bl.modulFilter());
        if (filter != null) {
            hql.append(" where ").append(filter.toHql(p -> "o." + p, params));
        }
        // Without any grouping there is no group by clause and orderBy is ignored.
        if (!groupExprs.isEmpty()) {
            hql.append(" group by ").append(String.join(", ", groupExprs));
            List<String> order = new ArrayList<>();
            for (String o : orderBy) {
                // A leading "-" requests descending order. Names must be group names. The group
                // expressions are appended afterwards as tie-breakers, so the row order is
                // deterministic.
                boolean desc = o.startsWith("-");
                String name = desc ? o.substring(1) : o;
                int idx = groupNames.indexOf(name);
                if (idx < 0) {
                    throw new WSBusinessException(bl.getMessage("sumOrderByNotGrouped", "Podle vlastnosti '%p' není seskupeno.", name));
                }
                order.add(groupExprs.get(idx) + (desc ? " desc" : ""));
            }
            order.addAll(groupExprs);
            hql.append(" order by ").append(String.join(", ", order));
        }

        List<Object[]> rows;
        try {
            Query<Object[]> query = bl.getSessionManager().getSession().createQuery(hql.toString(), Object[].class);
            params.forEach(query::setParameter);
            rows = query.list();
        } catch (PersistenceException | IllegalArgumentException e) {
            throw new WSDaoException("Dotaz " + hql + " selhal", e);
        }

        List<SumaceGroup> result = new ArrayList<>();
        // Balances add each numeric sum cumulatively over the rows. For example, sums 100 then 50
        // give balances 100 then 150; null sums add nothing. Each group gets its own copy of the
        // balances so far.
        Map<String, BigDecimal> running = new LinkedHashMap<>();
        for (Object[] row : rows) {
            Map<String, Object> group = new LinkedHashMap<>();
            for (int i = 0; i < groupNames.size(); i++) {
                group.put(groupNames.get(i), row[i]);
            }
            Map<String, Object> sums = new LinkedHashMap<>();
            for (int i = 0; i < sumNames.size(); i++) {
                Object value = row[groupNames.size() + i];
                sums.put(sumNames.get(i), value);
                if (value instanceof Number) {
                    running.merge(sumNames.get(i), new BigDecimal(value.toString()), BigDecimal::add);
                }
            }
            SumaceGroup sg = new SumaceGroup(group, sums, ((Number) row[row.length - 1]).longValue());
            if (includeBalances) {
                sg.setBalances(new LinkedHashMap<>(running));
            }
            result.add(sg);
        }
        return result;
    }

    private void checkProperty(String propertyName) {
        // Only the first segment of a dotted path is checked against the evidence's properties.
        // The check fails with an unchecked property-not-found exception.
        String first = propertyName.contains(".") ? propertyName.substring(0, propertyName.indexOf('.')) : propertyName;
        if (!bl.getAllProperties().contains(first)) {
            throw new WSBeanUtils.WSPropertyNotFoundException(propertyName, bl.getVoClass());
        }
    }

    /**
     * @return cesta HQL vlastnosti; vazba v ceste se pripoji levym spojenim
     */
    private static String path(String propertyName, Map<String, String> joins) {
        // A plain name maps to "o.name". For "mena.kod", "mena" is joined as j0 and the result is
        // "j0.kod". For "a.b.c" the joined path is "a.b".
        int dot = propertyName.lastIndexOf('.');
        if (dot < 0) {
            return "o." + propertyName;
        }
        String alias = joins.computeIfAbsent(propertyName.substring(0, dot), k -> "j" + joins.size());
        return alias + propertyName.substring(dot);
    }

    private String expression(Map<String, String> joins) throws WSBusinessException {
        StringBuilder sb = new StringBuilder();
        Matcher m = TOKEN.matcher(expression);
        int end = 0;
        // Tokens are matched back to back from the end of the previous match and concatenated
        // without spaces. For example, "castka - 2*dph" becomes "o.castka-2*o.dph".
        while (m.lookingAt()) {
            if (m.group(1) != null) {
                checkProperty(m.group(1));
                // Each property in the expression must exist and must be summable.
                if (!bl.isSumacePossible(m.group(1))) {
                    throw new WSBusinessException(bl.getMessage("sumacePodleVlastnostiNeniMozneSumovat",
                            "Vlastnost '%p' není možné sumovat.", m.group(1)));
                }
                sb.append(path(m.group(1), joins));
            } else {
                sb.append(m.group(2) != null ? m.group(2) : m.group(3));
            }
            end = m.end();
            m.region(end, expression.length());
        }
        // Any text left that no token matched makes the whole expression invalid.
        if (!expression.substring(end).trim().isEmpty()) {
            throw new WSBusinessException(bl.getMessage("sumExpressionInvalid", "Neplatný výraz '%p'.", expression));
        }
        return sb.toString();
    }
}
