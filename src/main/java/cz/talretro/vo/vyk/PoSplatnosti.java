/*
 * Builds overdue-document rows in memory from a DoklFak and puts the remaining amount into exactly
 * one of seven ageing buckets. The subselect over ddoklfak makes the entity queryable with the
 * document id as its id. The day count and the buckets come from @Formula("0"), so a loaded
 * instance holds zeros there. Only the three-argument constructor fills them.
 */
package cz.talretro.vo.vyk;

import java.util.Calendar;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Formula;
import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Subselect;
import org.hibernate.annotations.Synchronize;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.ucto.Mena;

/**
 * Neuhrazeny doklad po splatnosti ke dni vypoctu: zbyvajici castka rozdelena do rozmezi podle
 * poctu dnu po splatnosti. Radek pocita business logika; mapovani (na doklady, dny a rozmezi jsou
 * v databazi nulove) jen popisuje jeho vlastnosti. Id je id dokladu.
 */
@Entity
@Immutable
@Subselect("select iddoklfak as idposplatnosti, iddoklfak, kod, modul, idfirma, idmena, datsplat, juhsum from ddoklfak")
@Synchronize("ddoklfak")
@AttributeOverride(name = "id", column = @Column(name = "idposplatnosti"))
public class PoSplatnosti extends WSAbstractValueObject {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iddoklfak")
    private DoklFak doklad;
    @Column(name = "kod")
    private String kod;
    @Column(name = "modul")
    private String modul;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idfirma")
    private Adresar firma;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idmena")
    private Mena mena;
    @Column(name = "datsplat")
    private Calendar datSplat;
    @Column(name = "juhsum")
    private double zbyvaUhradit;
    @Formula("0")
    private int dnuPoSplatnosti;
    @Formula("0")
    private double rozmezi1, rozmezi2, rozmezi3, rozmezi4, rozmezi5, rozmezi6, rozmezi7;

    public PoSplatnosti() {
    }

    /**
     * @param hranice horni meze rozmezi ve dnech (vzestupne), posledni rozmezi je nad posledni mezi
     */
    public PoSplatnosti(DoklFak doklad, int dnuPoSplatnosti, int[] hranice) {
        this.doklad = doklad;
        this.dnuPoSplatnosti = dnuPoSplatnosti;
        this.zbyvaUhradit = doklad.getJuhSum();
        // The document id is reused, so a computed row and a loaded row for the same document
        // share one id.
        setId(doklad.getId());
        kod = doklad.getKod();
        modul = doklad.getModul();
        firma = doklad.getFirma();
        mena = doklad.getMena();
        datSplat = doklad.getDatSplat();
        zbyvaUhradit = doklad.getJuhSum();
        // This loop finds the first bucket whose upper limit is at least the day count, so hranice
        // must be ascending. With limits {30, 60, 90} and 45 days, 45 > 30 moves i to 1 and 45 >
        // 60 stops it, so the amount goes to rozmezi2. Any count over 90 gives i = 3, the bucket
        // above the last limit.
        int i = 0;
        while (i < hranice.length && dnuPoSplatnosti > hranice[i]) {
            i++;
        }
        // Only index i gets the amount and the other six stay 0.0. hranice may hold at most six
        // limits; with seven, a count above all of them gives i = 7 and an
        // ArrayIndexOutOfBoundsException.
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
        return kod;
    }

    public String getModul() {
        return modul;
    }

    public Adresar getFirma() {
        return firma;
    }

    public Mena getMena() {
        return mena;
    }

    public Calendar getDatSplat() {
        return datSplat;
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
