/*
 * Reads one row per invoice item, joining dpolfak to the dpoldokl line with the same id and to its
 * ddoklfak header. The rows carry partner, price-list item, centre, dates, movement type, flags
 * and the quantity and amount sums. The query applies no storno or ucetni filter, so that
 * selection is left to whoever groups the rows. The same class also serves as an in-memory group
 * total: the key constructor creates a zero row and pricti adds item rows into it. Because the
 * entity is @Immutable, those changes are never written back.
 */
package cz.talretro.vo.vyk;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSViewVo;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.cen.Cenik;
import cz.talretro.vo.ucto.Stredisko;

import java.util.Calendar;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Subselect;
import org.hibernate.annotations.Synchronize;

/**
 * Polozka faktury pro analyzu nakupu a prodeje (jen pro cteni); business logika analyzy z nich
 * sklada radky souctu po skupinach.
 */
@Entity
@Immutable
@Subselect("select pf.idpolfak as idprehled, d.idfirma, p.idcenik, d.idstred, d.datucto, d.datvyst,"
        + " to_char(coalesce(d.datucto, d.datvyst), 'YYYY-MM') as mesic, d.typpohybuk, d.ucetni, d.storno,"
        + " pf.mnozmj, pf.sumzkl, pf.sumcelkem from dpolfak pf join dpoldokl p on p.idpoldokl = pf.idpolfak"
        + " join ddoklfak d on d.iddoklfak = pf.iddoklfak")
@Synchronize({"dpolfak", "dpoldokl", "ddoklfak"})
@AttributeOverride(name = "id", column = @Column(name = "idprehled"))
public class PrehledPolozekFaktur extends WSAbstractValueObject implements WSViewVo {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idfirma")
    private Adresar firma;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idcenik")
    private Cenik cenik;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idstred")
    private Stredisko stredisko;

    @Column(name = "datucto")
    private Calendar datUcto;

    @Column(name = "datvyst")
    private Calendar datVyst;

    /** Mesic (rrrr-mm) data zauctovani, jinak vystaveni. */
    @Column(name = "mesic")
    private String mesic;

    @Column(name = "typpohybuk")
    private String typPohybuK;

    @Column(name = "ucetni")
    private boolean ucetni;

    @Column(name = "storno")
    private boolean storno;

    @Column(name = "mnozmj")
    private double mnozMj;

    @Column(name = "sumzkl")
    private double sumZkl;

    @Column(name = "sumcelkem")
    private double sumCelkem;

    public PrehledPolozekFaktur() {
    }

    /**
     * Radek souctu skupiny: vyplnene jsou jen hodnoty seskupeni a soucty.
     */
    public PrehledPolozekFaktur(int id, Adresar firma, Cenik cenik, Stredisko stredisko, String mesic) {
        // The caller picks the id. Unset sums start at 0.0 and the booleans at false, so the new
        // row is a zero total ready for pricti.
        setId(id);
        this.firma = firma;
        this.cenik = cenik;
        this.stredisko = stredisko;
        this.mesic = mesic;
    }

    public Adresar getFirma() {
        return firma;
    }

    public Cenik getCenik() {
        return cenik;
    }

    public Stredisko getStredisko() {
        return stredisko;
    }

    public String getMesic() {
        return mesic;
    }

    /**
     * Pricte polozku k souctum radku.
     */
    public void pricti(PrehledPolozekFaktur polozka) {
        // Only quantity, base and total are added, and the item's dates, type and flags are
        // ignored. For example, totals 2 / 100 / 121 plus an item of 1 / 50 / 60.5 give 3 / 150 /
        // 181.5.
        mnozMj += polozka.mnozMj;
        sumZkl += polozka.sumZkl;
        sumCelkem += polozka.sumCelkem;
    }
}
