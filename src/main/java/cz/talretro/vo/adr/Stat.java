package cz.talretro.vo.adr;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import java.util.Calendar;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Stat: kod (ISO), kod pro DPH a nazev v jazycich programu.
 */
@Entity
@Table(name = "astat")
@AttributeOverride(name = "id", column = @Column(name = "idstat"))
public class Stat extends WSAbstractValueObject implements WSKodable {

    @Column(name = "kod", unique = true)
    private String kod;

    /** Kod statu v hlaseni DPH (napr. {@code EL} pro Recko). */
    @Column(name = "koddph")
    private String kodDph;

    @Column(name = "nazev")
    private String nazev;

    /** Od kdy je stat clenem oblasti DPH EU; {@code null} = neni clenem. */
    @Temporal(TemporalType.DATE)
    @Column(name = "cleneuod")
    private Calendar clenEuOd;

    /** Do kdy byl stat clenem oblasti DPH EU; {@code null} = trva. */
    @Temporal(TemporalType.DATE)
    @Column(name = "cleneudo")
    private Calendar clenEuDo;

    /**
     * Names in further program languages. There are no setters, so these values come only from the
     * database.
     */
    @Column(name = "nazeva")
    private String nazevA;

    @Column(name = "nazevb")
    private String nazevB;

    @Column(name = "nazevc")
    private String nazevC;

    /**
     * Hibernate needs a no-argument constructor once another constructor exists.
     */
    public Stat() {
    }

    /** Stat s kodem, ktery plati i pro DPH. */
    public Stat(String kod, String nazev) {
        this.kod = kod;
        // Copies kod. A state whose VAT code differs needs kodDph set elsewhere, because this
        // class has no setter for it.
        this.kodDph = kod;
        this.nazev = nazev;
    }

    @Override
    public String getKod() {
        return kod;
    }

    public String getKodDph() {
        return kodDph;
    }

    public String getNazev() {
        return nazev;
    }

    public String getNazevA() {
        return nazevA;
    }

    public String getNazevB() {
        return nazevB;
    }

    public String getNazevC() {
        return nazevC;
    }
}
