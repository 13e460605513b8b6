package cz.talretro.vo.vyk;

import java.util.Calendar;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.ucto.Mena;

/**
 * Neuhrazeny doklad po splatnosti ke dni vypoctu: zbyvajici castka rozdelena do rozmezi podle
 * poctu dnu po splatnosti. Radek se pocita, v databazi neni; id je id dokladu.
 */
public class PoSplatnosti extends WSAbstractValueObject {

    private final DoklFak doklad;
    private final int dnuPoSplatnosti;
    private final double[] rozmezi = new double[7];

    /**
     * @param hranice horni meze rozmezi ve dnech (vzestupne), posledni rozmezi je nad posledni mezi
     */
    public PoSplatnosti(DoklFak doklad, int dnuPoSplatnosti, int[] hranice) {
        this.doklad = doklad;
        this.dnuPoSplatnosti = dnuPoSplatnosti;
        setId(doklad.getId());
        int i = 0;
        while (i < hranice.length && dnuPoSplatnosti > hranice[i]) {
            i++;
        }
        rozmezi[i] = getZbyvaUhradit();
    }

    public DoklFak getDoklad() {
        return doklad;
    }

    public String getKod() {
        return doklad.getKod();
    }

    public String getModul() {
        return doklad.getModul();
    }

    public Adresar getFirma() {
        return doklad.getFirma();
    }

    public Mena getMena() {
        return doklad.getMena();
    }

    public Calendar getDatSplat() {
        return doklad.getDatSplat();
    }

    public int getDnuPoSplatnosti() {
        return dnuPoSplatnosti;
    }

    public double getZbyvaUhradit() {
        return doklad.getJuhSum();
    }

    public double getRozmezi1() {
        return rozmezi[0];
    }

    public double getRozmezi2() {
        return rozmezi[1];
    }

    public double getRozmezi3() {
        return rozmezi[2];
    }

    public double getRozmezi4() {
        return rozmezi[3];
    }

    public double getRozmezi5() {
        return rozmezi[4];
    }

    public double getRozmezi6() {
        return rozmezi[5];
    }

    public double getRozmezi7() {
        return rozmezi[6];
    }
}
