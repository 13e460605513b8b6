/*
 * Contract entity in dsmlouva with id column idsmlouva, linked to an Adresar firm and to the
 * TypDokl of the invoices it produces. Its lines come from one PolSmlouvy relation, read as two
 * sets split by the externi flag. Validity dates, the period in months, the start of the last
 * generated period and the last indexation year describe periodic invoicing. Only datPoslGener and
 * rokValorizace have setters.
 */
package cz.talretro.vo.dok;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;
import cz.talretro.vo.adr.Adresar;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Where;

/**
 * Smlouva s polozkami; externi polozky jsou polozky smlouvy vedene mimo ni.
 */
@Entity
@Table(name = "dsmlouva")
@AttributeOverride(name = "id", column = @Column(name = "idsmlouva"))
public class Smlouva extends WSAbstractValueObject implements WSKodable {

    @Column(name = "kod")
    private String kod;

    /**
     * Inverse side mappedBy smlouva, filtered by a Hibernate Where clause to externi false; a line
     * with externi true added here shows up in polozkySmlouvyExt after reload instead.
     */
    @OneToMany(mappedBy = "smlouva")
    @Where(clause = "externi = false")
    private Set<PolSmlouvy> polozkySmlouvy = new HashSet<>();

    /**
     * Same relation filtered to externi true; since externi is a non-null boolean, each line lands
     * in exactly one of the two sets.
     */
    @OneToMany(mappedBy = "smlouva")
    @Where(clause = "externi = true")
    private Set<PolSmlouvy> polozkySmlouvyExt = new HashSet<>();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idfirma")
    private Adresar firma;

    /** Typ fakturacniho dokladu, ktery se ze smlouvy generuje. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idtypdokl")
    private TypDokl typDokl;

    @Column(name = "platiod")
    private Calendar platiOd;

    @Column(name = "platido")
    private Calendar platiDo;

    /** Po kolika mesicich se faktura generuje. */
    @Column(name = "periodamesicu", nullable = false)
    private int periodaMesicu = 1;

    /** Zacatek obdobi posledni vygenerovane faktury. */
    @Column(name = "datposlgener")
    private Calendar datPoslGener;

    /** Rok posledni valorizace cen. */
    @Column(name = "rokvalorizace")
    private Integer rokValorizace;

    public Adresar getFirma() {
        return firma;
    }

    public TypDokl getTypDokl() {
        return typDokl;
    }

    public Calendar getPlatiOd() {
        return platiOd;
    }

    public Calendar getPlatiDo() {
        return platiDo;
    }

    /**
     * Defaults to 1 for a new instance, and the column is not nullable.
     */
    public int getPeriodaMesicu() {
        return periodaMesicu;
    }

    public Calendar getDatPoslGener() {
        return datPoslGener;
    }

    public void setDatPoslGener(Calendar datPoslGener) {
        this.datPoslGener = datPoslGener;
    }

    public Integer getRokValorizace() {
        return rokValorizace;
    }

    public void setRokValorizace(Integer rokValorizace) {
        this.rokValorizace = rokValorizace;
    }

    @Override
    public String getKod() {
        return kod;
    }

    public Set<PolSmlouvy> getPolozkySmlouvy() {
        return polozkySmlouvy;
    }

    public Set<PolSmlouvy> getPolozkySmlouvyExt() {
        return polozkySmlouvyExt;
    }
}
