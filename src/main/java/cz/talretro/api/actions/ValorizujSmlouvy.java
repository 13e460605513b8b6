package cz.talretro.api.actions;

/**
 * Parametry hromadne valorizace smluv: rok, procento valorizace a nepovinny filtr smluv
 * (bez filtru se valorizuji vsechny smlouvy).
 */
public class ValorizujSmlouvy {

    /**
     * These are wrapper types, so an unset year or percentage stays null. Nothing here checks the
     * range.
     */
    private Integer rok;
    private Double procentoValorizace;
    private String filtr;

    public Integer getRok() {
        return rok;
    }

    public void setRok(Integer rok) {
        this.rok = rok;
    }

    public Double getProcentoValorizace() {
        return procentoValorizace;
    }

    public void setProcentoValorizace(Double procentoValorizace) {
        this.procentoValorizace = procentoValorizace;
    }

    /** Filtr smluv; prazdny znamena vsechny smlouvy. */
    public String getFiltr() {
        return filtr;
    }

    public void setFiltr(String filtr) {
        // The filter is stored unchanged, and null and empty are not told apart here.
        this.filtr = filtr;
    }
}
