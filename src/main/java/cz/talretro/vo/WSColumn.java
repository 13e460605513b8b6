package cz.talretro.vo;

/**
 * Sloupec seznamu, jak si jej uzivatel nastavil: poradi, sirka a viditelnost.
 */
public class WSColumn {

    private final int poradi;
    private final Integer sirka;
    private final boolean visible;

    /**
     * @param poradi poradi sloupce v seznamu
     * @param sirka sirka sloupce; {@code null} = vychozi
     * @param visible sloupec je v seznamu videt
     */
    public WSColumn(int poradi, Integer sirka, boolean visible) {
        this.poradi = poradi;
        this.sirka = sirka;
        this.visible = visible;
    }

    /**
     * Values are stored as given; nothing here checks for gaps or duplicate positions.
     */
    public int getPoradi() {
        return poradi;
    }

    public Integer getSirka() {
        return sirka;
    }

    public boolean isVisible() {
        return visible;
    }
}
