package cz.talretro.vo;

import java.util.Objects;

/**
 * An identifier whose inner form the holder does not interpret, e.g. the id of a licence group
 * record of the central server. Two ids are equal when their values are.
 */
public final class OpaqueId {

    private final String value;

    /**
     * @param value the identifier
     */
    public OpaqueId(String value) {
        // Null is rejected, so equals and hashCode never meet a null value.
        this.value = Objects.requireNonNull(value, "value");
    }

    @Override
    public boolean equals(Object o) {
        // A null or a different type gives false.
        return o instanceof OpaqueId && value.equals(((OpaqueId) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    /**
     * @return the identifier
     */
    @Override
    public String toString() {
        return value;
    }
}
