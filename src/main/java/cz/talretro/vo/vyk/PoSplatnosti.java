package cz.talretro.vo.vyk;

import java.util.Calendar;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.ucto.Mena;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Neuhrazeny doklad po splatnosti ke dni vypoctu: zbyvajici castka rozdelena do rozmezi podle
 * poctu dnu po splatnosti. Radek se pocita z dokladu; mapovani popisuje jeho vlastnosti, tabulka
 * zustava prazdna. Id je id dokladu.
 */
@Entity
@Immutable
@Table(name = "vposplatnosti")
@AttributeOverride(name = "id", column = @Column(name = "idposplatnosti"))
public class PoSplatnosti extends WSAbstractValueObject {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iddoklfak")
    private DoklFak doklad;
    @Column(name = "dnuposplatnosti")
    private int dnuPoSplatnosti;
    @Column(name = "zbyvauhradit")
    private double zbyvaUhradit;
    @Column(name = "rozmezi1")
    private double rozmezi1;
    @Column(name = "rozmezi2")
    private double rozmezi2;
    @Column(name = "rozmezi3")
    private double rozmezi3;
    @Column(name = "rozmezi4")
    private double rozmezi4;
    @Column(name = "rozmezi5")
    private double rozmezi5;
    @Column(name = "rozmezi6")
    private double rozmezi6;
    @Column(name = "rozmezi7")
    private double rozmezi7;

    protected PoSplatnosti() {
    }

    /**
     * @param hranice horni meze rozmezi ve dnech (vzestupne), posledni rozmezi je nad posledni mezi
     */
    public PoSplatnosti(DoklFak doklad, int dnuPoSplatnosti, int[] hranice) {
        this.doklad = doklad;
        this.dnuPoSplatnosti = dnuPoSplatnosti;
        this.zbyvaUhradit = doklad.getJuhSum();
        setId(doklad.getId());
        int i = 0;
        while (i < hranice.length && dnuPoSplatnosti > hranice[i]) {
            i++;
        }
        double[] rozmezi = new double[7];
        rozmezi[i] = zbyvaUhradit;
        rozmezi1 = rozmezi[0];
        rozmezi2 = rozmezi[1];
        rozmezi3 = rozmezi[2];
        rozmezi4 = rozmezi[3];
        rozmezi5 = rozmezi[4];
        rozmezi6 = rozmezi[5];
        rozmezi7 = rozmezi[6];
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
        return zbyvaUhradit;
    }

    public double getRozmezi1() {
        return rozmezi1;
    }

    public double getRozmezi2() {
        return rozmezi2;
    }

    public double getRozmezi3() {
        return rozmezi3;
    }

    public double getRozmezi4() {
        return rozmezi4;
    }

    public double getRozmezi5() {
        return rozmezi5;
    }

    public double getRozmezi6() {
        return rozmezi6;
    }

    public double getRozmezi7() {
        return rozmezi7;
    }
}
