/*
 * Key pairing a table name with a module name, with case normalized so that equality and hashing
 * ignore input case.
 */
package cz.talretro.server.changes;

final class TabulkaModul {
    final String tabulka;
    final String modul;

    TabulkaModul(final String tabulka, final String modul) {
        // Both ("Users", "crm") and ("USERS", "Crm") become <users; CRM> and compare equal; null
        // stays null.
        this.tabulka = tabulka != null ? tabulka.toLowerCase() : null;
        this.modul = modul != null ? modul.toUpperCase() : null;
    }

    @Override
    public String toString() {
        return "<" + tabulka + "; " + modul + ">";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TabulkaModul that = (TabulkaModul) o;

        if (modul != null ? !modul.equals(that.modul) : that.modul != null) return false;
        if (tabulka != null ? !tabulka.equals(that.tabulka) : that.tabulka != null) return false;

        return true;
    }


    @Override
    public int hashCode() {
        // Hashes the same normalized fields that equals compares, with null counted as 0, so equal
        // keys hash alike.
        int result = tabulka != null ? tabulka.hashCode() : 0;
        result = 31 * result + (modul != null ? modul.hashCode() : 0);
        return result;
    }
}
