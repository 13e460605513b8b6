package cz.talretro.util.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Turns the current row of a result set into one object.
 */
public interface RowMapper<T> {

    /**
     * Called once per row; it must not move the result set cursor.
     */
    T mapRow(ResultSet rs) throws SQLException;
}
