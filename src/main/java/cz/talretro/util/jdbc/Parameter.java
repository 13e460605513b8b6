package cz.talretro.util.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * One value bound to a "?" of a statement, with its SQL type (see {@link Parameters}).
 */
public final class Parameter {

    private final Object value;
    private final int sqlType;

    /**
     * Package-private, so parameters come only from the Parameters factory methods.
     */
    Parameter(Object value, int sqlType) {
        this.value = value;
        this.sqlType = sqlType;
    }

    void bind(PreparedStatement ps, int index) throws SQLException {
        // setNull needs the declared SQL type, because there is no value to infer it from.
        if (value == null) {
            ps.setNull(index, sqlType);
        } else {
            ps.setObject(index, value, sqlType);
        }
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
