/*
 * Sorting by one value-object property: the object holds the property path and the direction, and
 * turns them into an HQL order fragment. The path goes through the caller's resolver, and the
 * direction keyword is appended. Equality and the hash code use both fields and the exact class.
 */
package cz.talretro.dao.query;

import java.util.Objects;
import java.util.function.Function;

/**
 * Razeni podle jedne vlastnosti value objektu.
 */
public class WSOrder implements IOrder {

    private final String propertyName;
    private final boolean ascending;

    public WSOrder(String propertyName, boolean ascending) {
        this.propertyName = propertyName;
        this.ascending = ascending;
    }

    public static WSOrder asc(String propertyName) {
        return new WSOrder(propertyName, true);
    }

    public static WSOrder desc(String propertyName) {
        return new WSOrder(propertyName, false);
    }

    /**
     * @return vlastnost, podle ktere se radi; u razeni pres vazbu cesta {@code vazba.vlastnost}
     */
    public String getPropertyName() {
        return propertyName;
    }

    public boolean isAscending() {
        return ascending;
    }

    @Override
    public String toHql(Function<String, String> paths) {
        // The resolver maps the property path to an HQL expression and " asc" or " desc" is
        // appended to it. For example, WSOrder.desc("datum") gives the resolved expression for
        // "datum" followed by " desc".
        return paths.apply(getPropertyName()) + (ascending ? " asc" : " desc");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class is compared, not instanceof. A WSFkOrder is therefore never equal to a
        // plain WSOrder with the same path and direction.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        WSOrder other = (WSOrder) o;
        return ascending == other.ascending && propertyName.equals(other.propertyName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(propertyName, ascending);
    }
}
