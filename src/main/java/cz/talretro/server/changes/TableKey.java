/*
 * An immutable key made of a table name and a module, which is case-normalised so that keys built
 * from differently cased input compare equal. The key can render itself as an SQL where fragment.
 * As it does, it appends its bind values to a caller's parameter list in the same order as the "?"
 * placeholders it emits.
 */
package cz.talretro.server.changes;

import cz.talretro.util.jdbc.Parameter;
import cz.talretro.util.jdbc.Parameters;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

final class TableKey {
    final String tabulka;
    final String modul;

    TableKey(String tabulka, String modul) {
        // For example, ("Adresar", "abc") becomes ("adresar", "ABC"). A null in either part stays
        // null and only equals another null.
        this.tabulka = tabulka != null ? tabulka.toLowerCase() : null;
        this.modul = modul != null ? modul.toUpperCase() : null;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append(tabulka)
                .append(modul)
                .toString();
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TableKey that = (TableKey) o;

        if (tabulka != null ? !tabulka.equals(that.tabulka) : that.tabulka != null) return false;
        if (modul != null ? !modul.equals(that.modul) : that.modul != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Computes hash(tabulka) * 31 + hash(modul), with a null part counting as 0. This matches
        // equals, which compares the same two fields.
        int hash = tabulka != null ? tabulka.hashCode() : 0;
        hash *= 31;
        hash += modul != null ? modul.hashCode() : 0;

        return hash;
    }

    /**
     * There are three cases. A null module matches the table with any module, an empty module
     * requires a null module column, and any other module binds a second parameter.
     */
    public String toWhereCondition(List<Parameter> params) {
        params.add(Parameters.string(tabulka));

        if (modul == null) {
            return "tabulka = ?";
        } else if (modul.isEmpty()) {
            return "tabulka = ? and modul is null";
        } else {
            params.add(Parameters.string(modul));
            return "tabulka = ? and modul = ?";
        }
    }

    /**
     * Joins each key's condition with " or " inside one pair of parentheses, appending parameters
     * in iteration order. For example, keys (a, null) and (b, "X") give "(tabulka = ? or tabulka =
     * ? and modul = ?)" with the parameters a, b, X.
     */
    public static String toWhereConditions(Set<TableKey> keys, List<Parameter> params) {
        if (keys.isEmpty()) throw new IllegalArgumentException("keys set is empty");

        // The size is only a capacity estimate.
        final StringBuilder sb = new StringBuilder(20 * keys.size()).append("(");

        String concatOp = "";
        final String or = " or ";

        for (TableKey tableKey : keys) {
            sb.append(concatOp).append(tableKey.toWhereCondition(params));
            concatOp = or;
        }

        return sb.append(")").toString();
    }
}
