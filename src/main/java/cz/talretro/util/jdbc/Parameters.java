package cz.talretro.util.jdbc;

import java.sql.Types;

/**
 * Factory of typed statement parameters.
 */
public final class Parameters {

    private Parameters() {
    }

    /**
     * Every factory accepts null, which is bound as SQL NULL of its type.
     */
    public static Parameter integer(Integer value) {
        return new Parameter(value, Types.INTEGER);
    }

    public static Parameter longInt(Long value) {
        return new Parameter(value, Types.BIGINT);
    }

    public static Parameter string(String value) {
        return new Parameter(value, Types.VARCHAR);
    }

    public static Parameter bool(Boolean value) {
        return new Parameter(value, Types.BOOLEAN);
    }
}
