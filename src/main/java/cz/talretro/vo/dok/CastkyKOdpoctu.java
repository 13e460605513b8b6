package cz.talretro.vo.dok;

import cz.talretro.vo.WSAbstractValueObject;

/**
 * Castka faktury v jedne sazbe DPH (zaklad, DPH a celkem v mene faktury), ze ktere lze odecist
 * zalohy. Radek se pocita, v databazi neni; id je poradi sazby.
 */
public class CastkyKOdpoctu extends WSAbstractValueObject {

    private final String typSzbDphK;
    private final double szbDph;
    private final double zaklad;
    private final double dph;
    private final double celkem;

    public CastkyKOdpoctu(int id, String typSzbDphK, double szbDph, double zaklad, double dph, double celkem) {
        setId(id);
        this.typSzbDphK = typSzbDphK;
        this.szbDph = szbDph;
        this.zaklad = zaklad;
        this.dph = dph;
        this.celkem = celkem;
    }

    public String getTypSzbDphK() {
        return typSzbDphK;
    }

    public double getSzbDph() {
        return szbDph;
    }

    public double getZaklad() {
        return zaklad;
    }

    public double getDph() {
        return dph;
    }

    public double getCelkem() {
        return celkem;
    }
}
