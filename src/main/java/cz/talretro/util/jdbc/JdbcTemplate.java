package cz.talretro.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs parameterised SQL on one connection; an {@link SQLException} is rethrown unchecked, with
 * the statement in its message.
 */
public class JdbcTemplate {

    /**
     * The template never commits or closes this connection. Its owner does.
     */
    public final Connection connection;

    public JdbcTemplate(Connection connection) {
        this.connection = connection;
    }

    /**
     * Runs with no filter; every mapped row is returned.
     */
    public <T> List<T> query(String sql, RowMapper<T> mapper, List<Parameter> params) {
        return query(sql, mapper, null, params);
    }

    public <T> List<T> query(String sql, RowMapper<T> mapper, Parameter... params) {
        return query(sql, mapper, null, Arrays.asList(params));
    }

    /**
     * The one row the query gives, null when it gives none (or the filter accepts none).
     *
     * @throws IllegalStateException when more than one row is accepted
     */
    public <T> T queryForSingle(String sql, RowMapper<T> mapper, RecordFilter<T> filter, Parameter... params) {
        // Every row is mapped before the filter runs, and only accepted rows count toward the
        // limit of one.
        List<T> result = query(sql, mapper, filter, Arrays.asList(params));
        if (result.size() > 1) {
            throw new IllegalStateException(String.format("One row expected, %d found: %s", result.size(), sql));
        }
        return result.isEmpty() ? null : result.get(0);
    }

    public long queryForLong(String sql, Parameter... params) {
        Number n = queryForValue(sql, Number.class, params);
        // A null value, such as max of no rows, gives 0.
        return n == null ? 0 : n.longValue();
    }

    public int queryForInt(String sql, Parameter... params) {
        Number n = queryForValue(sql, Number.class, params);
        // A null value gives 0. The number is narrowed by intValue.
        return n == null ? 0 : n.intValue();
    }

    public boolean queryForBoolean(String sql, Parameter... params) {
        // Both null and false give false.
        return Boolean.TRUE.equals(queryForValue(sql, Boolean.class, params));
    }

    /**
     * The first column of the first row, null when there is no row.
     */
    public String queryForString(String sql, Parameter... params) {
        // Rows after the first are ignored. The query must give at least one column.
        List<String> result = query(sql, rs -> rs.getString(1), null, Arrays.asList(params));
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * @return the number of rows changed
     */
    public int update(String sql, Parameter... params) {
        try (PreparedStatement ps = prepare(sql, Arrays.asList(params))) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw failed(sql, e);
        }
    }

    /**
     * The single value of a query that always gives one row (count, max, ...); a null value (max
     * of no rows) gives null.
     */
    private <T> T queryForValue(String sql, Class<T> type, Parameter... params) {
        List<T> result = query(sql, rs -> type.cast(rs.getObject(1)), null, Arrays.asList(params));
        // Zero rows is an error here, unlike queryForString, which returns null.
        if (result.size() != 1) {
            throw new IllegalStateException(String.format("One row expected, %d found: %s", result.size(), sql));
        }
        return result.get(0);
    }

    private <T> List<T> query(String sql, RowMapper<T> mapper, RecordFilter<T> filter, List<Parameter> params) {
        // Resources close in reverse order, result set then statement, even when the mapper
        // throws.
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            List<T> result = new ArrayList<>();
            while (rs.next()) {
                // The mapper sees the current row and must not move the cursor.
                T record = mapper.mapRow(rs);
                if (filter == null || filter.accept(record)) {
                    result.add(record);
                }
            }
            return result;
        } catch (SQLException e) {
            throw failed(sql, e);
        }
    }

    private PreparedStatement prepare(String sql, List<Parameter> params) throws SQLException {
        // If binding fails, the statement is closed here, because the caller never receives it.
        PreparedStatement ps = connection.prepareStatement(sql);
        try {
            for (int i = 0; i < params.size(); i++) {
                // JDBC parameters are 1-based, so list item 0 binds to the first "?".
                params.get(i).bind(ps, i + 1);
            }
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    private static RuntimeException failed(String sql, SQLException e) {
        // The message carries the SQL text but not the parameter values.
        return new RuntimeException(String.format("SQL failed: %s: %s", sql, e.getMessage()), e);
    }
}
