package cz.talretro.vo.vyk;

import cz.talretro.vo.WSAbstractValueObject;

/**
 * Hlavicka priznani DPH (neuklada se): obdobi (rok a mesic, nebo rok a ctvrtleti) a druh priznani.
 */
public class PriznaniDphInfo extends WSAbstractValueObject {

    private static final String DODATECNE = "stavPriznaniDph.dodatecne";

    private final int rok;
    private final Integer mesic;
    private final Integer ctvrtleti;
    private final String stavPriznaniDphK;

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
     * @return dodatecne priznani (i dodatecne opravne)
     */
    public boolean isTypDodatecne() {
        return stavPriznaniDphK != null && stavPriznaniDphK.startsWith(DODATECNE);
    }
}
