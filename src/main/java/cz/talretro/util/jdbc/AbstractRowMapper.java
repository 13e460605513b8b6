package cz.talretro.util.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Row mapper base with helpers for reading rows whose columns depend on the schema version.
 */
public abstract class AbstractRowMapper<T> implements RowMapper<T> {

    /**
     * Whether the result set has a column of the given name (case is ignored).
     */
    protected static boolean resultContains(ResultSet rs, String columnName) throws SQLException {
        // Compares the column label (the SQL alias), not the underlying column name.
        ResultSetMetaData meta = rs.getMetaData();
        // Columns are 1-based. The scan is linear, so one check per row repeats it for every row.
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            if (columnName.equalsIgnoreCase(meta.getColumnLabel(i))) {
                return true;
            }
        }
        return false;
    }
}
