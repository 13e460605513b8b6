package cz.talretro.vo.vyk;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.uses.Sestava;

/**
 * Zadani priznani k dani z prijmu pravnickych osob (neuklada se): druh priznani, rozsah rozvahy a
 * vysledovky, typ ucetni jednotky a vybrane sestavy rozvahy a vysledovky.
 */
public class PriznaniPoInfo extends WSAbstractValueObject {

    /**
     * All fields stay null until set. The setters accept any string, not only the listed codes.
     */
    private String druh;
    private String rozsahRozvaha;
    private String rozsahVysledovka;
    private String typUcetniJednotkyK;
    /**
     * The chosen reports are held apart from the scope codes; setting one does not change the
     * other.
     */
    private Sestava rozvaha;
    private Sestava vysledovka;

    /** Druh priznani: {@code B}, {@code O}, {@code D} nebo {@code E}. */
    public String getDruh() {
        return druh;
    }

    public void setDruh(String druh) {
        this.druh = druh;
    }

    /** Rozsah rozvahy: {@code P} plny, {@code Z} zkraceny. */
    public String getRozsahRozvaha() {
        return rozsahRozvaha;
    }

    public void setRozsahRozvaha(String rozsahRozvaha) {
        this.rozsahRozvaha = rozsahRozvaha;
    }

    /** Rozsah vysledovky: {@code P} plny, {@code Z} zkraceny. */
    public String getRozsahVysledovka() {
        return rozsahVysledovka;
    }

    public void setRozsahVysledovka(String rozsahVysledovka) {
        this.rozsahVysledovka = rozsahVysledovka;
    }

    /** Typ ucetni jednotky, napr. {@code typUcetniJednotkyCz.mala}. */
    public String getTypUcetniJednotkyK() {
        return typUcetniJednotkyK;
    }

    public void setTypUcetniJednotkyK(String typUcetniJednotkyK) {
        this.typUcetniJednotkyK = typUcetniJednotkyK;
    }

    public Sestava getRozvaha() {
        return rozvaha;
    }

    public void setRozvaha(Sestava rozvaha) {
        this.rozvaha = rozvaha;
    }

    public Sestava getVysledovka() {
        return vysledovka;
    }

    public void setVysledovka(Sestava vysledovka) {
        this.vysledovka = vysledovka;
    }
}
