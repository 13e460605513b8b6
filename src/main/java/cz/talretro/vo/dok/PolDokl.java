/*
 * Base JPA entity for document lines, stored in dpoldokl with id column idpoldokl. JOINED
 * inheritance means subclasses such as PolFak and PolObch keep their own columns in separate
 * tables, joined to this row by primary key. Loading a subclass therefore reads both tables. The
 * class carries the module code, the position cisRad, an optional Cenik link and the stock fields
 * mnozMjSkl, sklad and doklInt, all read and written through plain accessors.
 */
package cz.talretro.vo.dok;

import java.math.BigDecimal;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSModulable;
import cz.talretro.vo.cen.Cenik;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Polozka dokladu; polozky faktur a obchodnich dokladu ji rozsiruji.
 */
@Entity
@Table(name = "dpoldokl")
@AttributeOverride(name = "id", column = @Column(name = "idpoldokl"))
@Inheritance(strategy = InheritanceType.JOINED)
public class PolDokl extends WSAbstractValueObject implements WSModulable {

    /** Modul dokladu, napr. {@code FAV}. */
    @Column(name = "modul")
    private String modul;

    /** Poradi polozky v dokladu. */
    @Column(name = "cisrad", nullable = false)
    private int cisRad;

    /**
     * Lazy link through idcenik with the default nullable join column, so lines without a Cenik
     * are allowed by the mapping.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idcenik")
    private Cenik cenik;

    public String getModul() {
        return modul;
    }

    public int getCisRad() {
        return cisRad;
    }

    public Cenik getCenik() {
        return cenik;
    }

    /** Mnozstvi v merne jednotce, o ktere polozka pohne skladem. */
    @Column(name = "mnozmjskl", precision = 19, scale = 6)
    private BigDecimal mnozMjSkl = BigDecimal.ZERO;

    /** Sklad polozky skladoveho pohybu nebo pozadavku na vydej. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idsklad")
    private Bsp sklad;

    /** Skladovy pohyb (prijemka, vydejka), jde-li o jeho polozku. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iddoklint")
    private DoklInt doklInt;

    /**
     * A new instance returns BigDecimal.ZERO because the field starts there, but setMnozMjSkl
     * accepts null, and a row with a null column loads as null, so callers cannot rely on a
     * non-null value.
     */
    public BigDecimal getMnozMjSkl() {
        return mnozMjSkl;
    }

    public void setMnozMjSkl(BigDecimal mnozMjSkl) {
        this.mnozMjSkl = mnozMjSkl;
    }

    public Bsp getSklad() {
        return sklad;
    }

    public void setSklad(Bsp sklad) {
        this.sklad = sklad;
    }

    public DoklInt getDoklInt() {
        return doklInt;
    }

    public void setDoklInt(DoklInt doklInt) {
        this.doklInt = doklInt;
    }

    public void setCenik(Cenik cenik) {
        this.cenik = cenik;
    }

    public void setModul(String modul) {
        this.modul = modul;
    }

    public void setCisRad(int cisRad) {
        this.cisRad = cisRad;
    }
}
