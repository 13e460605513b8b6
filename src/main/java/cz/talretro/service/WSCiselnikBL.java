package cz.talretro.service;

/**
 * Business logic of a code list whose records have a validity; by default it lists only the
 * valid records (filter of validity).
 */
public interface WSCiselnikBL {

    boolean isFiltrPlatnostiEnabled();

    /**
     * false lists expired records too; true restores the validity filter.
     */
    void setFiltrPlatnostiEnabled(boolean enabled);
}
