package cz.talretro.net.server.services;

import cz.talretro.net.server.http.error.IllegalParameterFormatException;
import cz.talretro.net.server.http.error.MissingParameterException;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

/**
 * The query parameters of a request as the helpers' methods take them: text, flag
 * ({@code true}/{@code false}), whole and decimal numbers, dates {@code yyyy-MM-dd} and repeated
 * parameters; a parameter left out or empty is null. A value of the wrong form is refused with
 * 400 ({@link IllegalParameterFormatException}), a missing required one too
 * ({@link MissingParameterException}).
 */
abstract class QueryParameters {

    protected final MultivaluedMap<String, String> query;

    protected QueryParameters(MultivaluedMap<String, String> query) {
        this.query = query;
    }

    protected static <T> T required(T value, String name) {
        if (value == null) {
            throw new MissingParameterException(name);
        }
        return value;
    }

    protected String text(String name) {
        String value = query.getFirst(name);
        // An empty value counts as left out, so "?x=" reads as null and required() refuses it as
        // missing.
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * @return the values of a repeated parameter, an empty list without one
     */
    protected List<String> list(String name) {
        // Empty values are not filtered here, so "?id=&id=3" gives ["", "3"], and integers()
        // refuses the "" with 400.
        return query.getOrDefault(name, List.of());
    }

    /**
     * @return the whole numbers of a repeated parameter
     */
    protected List<Integer> integers(String name) {
        List<Integer> values = new ArrayList<>();
        for (String value : list(name)) {
            values.add(parseInt(name, value));
        }
        return values;
    }

    /**
     * @return the repeated parameters {@code name[key]=value} as a map of key to value
     */
    protected Map<String, String> map(String name) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String key : query.keySet()) {
            // Only keys of the form name[...] match. For name "filter", the key "filter[kod]"
            // gives the map key "kod", and "filterx[kod]" does not match.
            if (key.startsWith(name + "[") && key.endsWith("]")) {
                // Through text(), an empty value is stored as null, so the key is still present in
                // the map.
                map.put(key.substring(name.length() + 1, key.length() - 1), text(key));
            }
        }
        return map;
    }

    protected boolean flag(String name) {
        // Only the exact text "true" is true. "TRUE", "1" or any other text reads as false and is
        // never refused.
        return "true".equals(text(name));
    }

    /**
     * @return the flag, null when left out
     */
    protected Boolean bool(String name) {
        // Null only when the parameter is left out or empty. Any other value goes through flag().
        return text(name) == null ? null : flag(name);
    }

    protected Integer integer(String name) {
        String value = text(name);
        return value == null ? null : parseInt(name, value);
    }

    protected static int parseInt(String name, String value) {
        try {
            // A value outside the int range also throws NumberFormatException, so it is answered
            // with 400 like any other bad text.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalParameterFormatException(name, new String[] {"1", "2026"});
        }
    }

    protected Long longValue(String name) {
        String value = text(name);
        try {
            return value == null ? null : Long.valueOf(value);
        } catch (NumberFormatException e) {
            throw new IllegalParameterFormatException(name, new String[] {"1", "2026"});
        }
    }

    protected Double decimal(String name) {
        String value = text(name);
        try {
            // Double.valueOf also accepts "NaN" and "Infinity" and ignores surrounding whitespace,
            // so these pass as numbers.
            return value == null ? null : Double.valueOf(value);
        } catch (NumberFormatException e) {
            throw new IllegalParameterFormatException(name, new String[] {"100", "0.5"});
        }
    }

    protected LocalDate localDate(String name) {
        String value = text(name);
        try {
            // This is ISO yyyy-MM-dd only. A day that does not exist, such as 2026-02-30, is
            // refused with 400.
            return value == null ? null : LocalDate.parse(value);
        } catch (DateTimeParseException e) {
            throw new IllegalParameterFormatException(name, new String[] {"2026-01-31"});
        }
    }

    /**
     * @return the object with each text and flag property that the query gives set from the query
     *         parameter of its name (an object parameter of a job, R2 of ROUTES.md)
     */
    protected <T> T fill(T object) {
        try {
            // Object.class is the stop class, so getClass() is not treated as a property named
            // "class".
            for (PropertyDescriptor pd : Introspector.getBeanInfo(object.getClass(), Object.class).getPropertyDescriptors()) {
                Class<?> type = pd.getPropertyType();
                // Only String and boolean/Boolean properties with a setter are filled. Other
                // types, and parameters left out or empty, keep the object's existing value.
                if (pd.getWriteMethod() != null && text(pd.getName()) != null && type == String.class) {
                    pd.getWriteMethod().invoke(object, text(pd.getName()));
                } else if (pd.getWriteMethod() != null && text(pd.getName()) != null
                        && (type == boolean.class || type == Boolean.class)) {
                    pd.getWriteMethod().invoke(object, flag(pd.getName()));
                }
            }
        } catch (IntrospectionException | ReflectiveOperationException e) {
            // A reflection failure becomes a runtime error. The mapper answers it with 500 unless
            // an exception in its cause chain carries a status.
            throw new IllegalStateException(e);
        }
        return object;
    }

    protected Calendar date(String name) {
        LocalDate value = localDate(name);
        // The date is taken as midnight in the server's default zone, so the same query gives a
        // different instant on servers set to different zones.
        return value == null ? null : GregorianCalendar.from(value.atStartOfDay(ZoneId.systemDefault()));
    }
}
