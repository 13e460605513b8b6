package cz.talretro.api;

import java.util.Objects;

/** A key with its text, for the choices of a form (years, months, states, ...). Equal when key and text are. */
public class SimpleValue {

    /**
     * Key is an Object so that years, months and state codes can share one type. equals compares
     * keys by their own equals.
     */
    public final Object key;
    public final String value;

    public SimpleValue(Object key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SimpleValue)) {
            return false;
        }
        SimpleValue other = (SimpleValue) obj;
        return Objects.equals(key, other.key) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal values hash alike in sets and
        // maps.
        return Objects.hash(key, value);
    }

    /**
     * @return the text, as a choice is listed in a message
     */
    @Override
    public String toString() {
        // Null when value is null.
        return value;
    }
}
