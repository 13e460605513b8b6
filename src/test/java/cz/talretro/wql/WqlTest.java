/*
 * Turns WQL filter text into an HQL condition and named parameters through Wql.toFilter and toHql.
 * The environment comes from a proxy BL whose VO class is Faktura and whose project reports user
 * id 7. The return types of Faktura's getters decide how each literal is converted. Parameters are
 * named p0, p1 and so on in order of appearance. The file also checks that text from fromFilter
 * parses back to the same HQL, and what blank or malformed input gives.
 */
package cz.talretro.wql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cz.talretro.WSProject;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.wql.env.WqlEnvironment;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A WQL filter from a URL becomes the HQL condition and parameters that the business logic runs.
 */
class WqlTest {

    /**
     * The getters return null; the tests rely only on their names and return types.
     */
    public static class Uzivatel {
        public Integer getId() {
            return null;
        }
    }

    public static class Faktura {
        public String getKod() {
            return null;
        }

        public BigDecimal getSumCelkem() {
            return null;
        }

        public Calendar getDatVyst() {
            return null;
        }

        public Uzivatel getUzivatel() {
            return null;
        }
    }

    /**
     * The outer proxy answers only getVoClass and getProject, and any other BL method throws. The
     * inner project proxy returns 7 for getUzivId and null for everything else.
     */
    private static final WqlEnvironment ENV = WqlEnvironment.from((WSValueObjectBL<?>) Proxy.newProxyInstance(
            WqlTest.class.getClassLoader(), new Class<?>[] { WSValueObjectBL.class }, (p, m, a) -> {
                if (m.getName().equals("getVoClass")) {
                    return Faktura.class;
                }
                if (m.getName().equals("getProject")) {
                    return Proxy.newProxyInstance(WqlTest.class.getClassLoader(), new Class<?>[] { WSProject.class },
                            (p2, m2, a2) -> m2.getName().equals("getUzivId") ? 7 : null);
                }
                throw new UnsupportedOperationException(m.getName());
            }));

    private static String hql(String wql, Map<String, Object> params) throws WSBusinessException {
        // Each property name is prefixed with the "o." alias in the HQL.
        return Wql.toFilter(wql, ENV).toHql(p -> "o." + p, params);
    }

    @Test
    void andBindsTighterThanOrAndValuesTakeThePropertyType() throws WSBusinessException {
        Map<String, Object> params = new LinkedHashMap<>();
        // "and" binds tighter than "or", and "not" applies only to the comparison after it. So the
        // second and third conditions group together under one "or" branch.
        assertEquals("(o.kod = :p0 or (not (o.sumCelkem > :p1) and o.datVyst >= :p2))",
                hql("kod = 123 or not sumCelkem > 100.5 and datVyst >= 2024-01-31", params));
        // kod is a String property, so the unquoted 123 is bound as the string "123".
        assertEquals("123", params.get("p0"));
        assertEquals(new BigDecimal("100.5"), params.get("p1"));
        // The date literal is bound as a Calendar, so both sides are compared as Date values.
        assertEquals(new GregorianCalendar(2024, Calendar.JANUARY, 31).getTime(), ((Calendar) params.get("p2")).getTime());
    }

    @Test
    void inLikeNullAndMe() throws WSBusinessException {
        // A double-quoted string may contain an apostrophe, as in "B'C".
        String wql = "(uzivatel = me() and kod in ('A', \"B'C\") and kod like '5%_' and datVyst is null)"
                + " or (uzivatel is not null and kod <> 'X')";
        Map<String, Object> params = new LinkedHashMap<>();
        // Comparing the user reference with me() compares its id with user id 7 from the project.
        // The whole in-list is bound as one collection parameter.
        String expected = "((o.uzivatel.id = :p0 and o.kod in (:p1) and o.kod like :p2 escape '\\' and o.datVyst is null)"
                + " or (o.uzivatel is not null and o.kod <> :p3))";
        assertEquals(expected, hql(wql, params));
        assertEquals(7, params.get("p0"));
        assertEquals(Arrays.asList("A", "B'C"), params.get("p1"));
        // Like matches the text anywhere: % is added on both sides, and the pattern's own % and _
        // are escaped with a backslash. So 5%_ becomes %5\%\_%.
        assertEquals("%5\\%\\_%", params.get("p2"));
        // the WQL text of a filter (error messages) reads back to the same condition
        WSFilter filter = Wql.toFilter(wql, ENV);
        // The round trip uses a fresh parameter map, since only the condition text is compared.
        assertEquals(expected, Wql.toFilter(Wql.fromFilter(filter), ENV).toHql(p -> "o." + p, new LinkedHashMap<>()));
    }

    @Test
    void blankIsNoFilterAndBadSyntaxIsABusinessError() throws WSBusinessException {
        // Blank text gives no filter rather than an error.
        assertNull(Wql.toFilter("  ", ENV));
        // An unclosed parenthesis is a syntax error, reported as WSBusinessException.
        assertThrows(WSBusinessException.class, () -> Wql.toFilter("kod = 'A' and (nazev = 'B'", ENV));
        // A dotted date cannot be converted to the Calendar property, and this is also reported as
        // a business error.
        assertThrows(WSBusinessException.class, () -> Wql.toFilter("datVyst > 31.1.2024", ENV));
    }
}
