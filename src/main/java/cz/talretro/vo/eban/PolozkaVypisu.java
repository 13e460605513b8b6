package cz.talretro.vo.eban;

/**
 * Polozka nacteneho bankovniho vypisu s popisem a vysledkem zpracovani ({@code 0} = z polozky
 * vznikl doklad, jiny kod = polozka se nezpracovala).
 */
public class PolozkaVypisu {

    private final String popis;
    /**
     * Starts at 0, the success code, until set, so an unprocessed item already counts as OK.
     */
    private int vysledek;

    public PolozkaVypisu(String popis) {
        this.popis = popis;
    }

    public String getPopis() {
        return popis;
    }

    public int getVysledek() {
        return vysledek;
    }

    public void setVysledek(int vysledek) {
        this.vysledek = vysledek;
    }
}
