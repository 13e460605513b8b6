package cz.talretro.vo.eban;

import java.util.ArrayList;
import java.util.List;

/**
 * Nacteny bankovni vypis: cislo uctu a vypisu, polozky a vysledek zpracovani vypisu
 * ({@code 0} = zpracovan) s pripadnou vyjimkou, ktera zpracovani zastavila.
 */
public class Vypis {

    private final String cisloUctu;
    private final String cisloVypisu;
    /**
     * Final and created empty, so never null. Reading the statement fills it through getPolozky.
     */
    private final List<PolozkaVypisu> polozky = new ArrayList<>();
    /**
     * Starts at 0, the "processed" code, until set.
     */
    private int vysledek;
    private Exception vyjimka;

    public Vypis(String cisloUctu, String cisloVypisu) {
        this.cisloUctu = cisloUctu;
        this.cisloVypisu = cisloVypisu;
    }

    public String getCisloUctu() {
        return cisloUctu;
    }

    public String getCisloVypisu() {
        return cisloVypisu;
    }

    /**
     * @return polozky vypisu (menitelny seznam, plni ho cteni vypisu)
     */
    public List<PolozkaVypisu> getPolozky() {
        return polozky;
    }

    /**
     * @return pocet polozek zpracovanych bez chyby (s vysledkem {@code 0})
     */
    public int getPocetOKPolozek() {
        // Counts items with result 0, including items whose result was never set. For example, 5
        // items with 2 failed gives 3.
        int pocet = 0;
        for (PolozkaVypisu polozka : polozky) {
            if (polozka.getVysledek() == 0) {
                pocet++;
            }
        }
        return pocet;
    }

    public int getVysledek() {
        return vysledek;
    }

    public void setVysledek(int vysledek) {
        this.vysledek = vysledek;
    }

    public Exception getVyjimka() {
        return vyjimka;
    }

    /**
     * Independent of vysledek: storing an exception leaves the result code unchanged.
     */
    public void setVyjimka(Exception vyjimka) {
        this.vyjimka = vyjimka;
    }
}
