package cz.talretro.vo.vyk;

import cz.talretro.vo.WSAbstractValueObject;

/**
 * Hlavicka priznani DPH (neuklada se): obdobi (rok a mesic, nebo rok a ctvrtleti), druh priznani a
 * spoctene radky se souhrnem dane (do PDF).
 */
public class PriznaniDphInfo extends WSAbstractValueObject {

    private static final String DODATECNE = "stavPriznaniDph.dodatecne";

    /**
     * The period and kind are fixed at construction. Amounts come later through setCastky.
     */
    private final int rok;
    private final Integer mesic;
    private final Integer ctvrtleti;
    private final String stavPriznaniDphK;
    /**
     * Null and 0 until setCastky is called.
     */
    private String radky;
    private double danNaVystupu;
    private double odpocet;

    /**
     * @param mesic mesic 1-12 u mesicniho priznani, jinak {@code null}
     * @param ctvrtleti ctvrtleti 1-4 u ctvrtletniho priznani, jinak {@code null}
     * @param stavPriznaniDphK druh priznani, napr. {@code stavPriznaniDph.radne}
     */
    public PriznaniDphInfo(int rok, Integer mesic, Integer ctvrtleti, String stavPriznaniDphK) {
        this.rok = rok;
        this.mesic = mesic;
        this.ctvrtleti = ctvrtleti;
        this.stavPriznaniDphK = stavPriznaniDphK;
    }

    public int getRok() {
        return rok;
    }

    public Integer getMesic() {
        return mesic;
    }

    public Integer getCtvrtleti() {
        return ctvrtleti;
    }

    public String getStavPriznaniDphK() {
        return stavPriznaniDphK;
    }

    /**
     * @param radky radky priznani "cislo: zaklad / dan"
     */
    public void setCastky(String radky, double danNaVystupu, double odpocet) {
        this.radky = radky;
        this.danNaVystupu = danNaVystupu;
        this.odpocet = odpocet;
    }

    public String getRadky() {
        return radky;
    }

    public double getDanNaVystupu() {
        return danNaVystupu;
    }

    public double getOdpocet() {
        return odpocet;
    }

    public double getVlastniDan() {
        // Tax due, negative for an excess deduction: 1000 output tax minus 1500 deduction gives
        // -500.
        return danNaVystupu - odpocet;
    }

    /**
     * @return dodatecne priznani (i dodatecne opravne)
     */
    public boolean isTypDodatecne() {
        // Prefix match, so any key starting with stavPriznaniDph.dodatecne counts, including
        // longer ones. Null gives false.
        return stavPriznaniDphK != null && stavPriznaniDphK.startsWith(DODATECNE);
    }
}
