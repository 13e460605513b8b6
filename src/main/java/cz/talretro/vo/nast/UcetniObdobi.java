package cz.talretro.vo.nast;

import cz.talretro.vo.WSAbstractValueObject;

import java.util.Calendar;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Ucetni obdobi firmy: kod (napr. {@code 2024}) a dny, od kdy do kdy plati (vcetne).
 */
@Entity
@Table(name = "uucetobdobi")
@AttributeOverride(name = "id", column = @Column(name = "iducetobdobi"))
public class UcetniObdobi extends WSAbstractValueObject {

    /**
     * Unique and non-null, so a second period with the same code fails on flush.
     */
    @Column(name = "kod", nullable = false, unique = true)
    private String kod;

    @Temporal(TemporalType.DATE)
    @Column(name = "platiod", nullable = false)
    private Calendar platiOdData;

    @Temporal(TemporalType.DATE)
    @Column(name = "platido", nullable = false)
    private Calendar platiDoData;

    public String getKod() {
        return kod;
    }

    /**
     * @return prvni den obdobi
     */
    public Calendar getPlatiOdData() {
        return platiOdData;
    }

    /**
     * @return posledni den obdobi
     */
    public Calendar getPlatiDoData() {
        // Inclusive, so a day lies in the period when platiOdData <= day <= platiDoData.
        return platiDoData;
    }

    /**
     * Stejne obdobi bez ohledu na verzi zaznamu; dve {@code null} jsou stejne.
     */
    public static boolean equalsIgnoreVersion(UcetniObdobi a, UcetniObdobi b) {
        // Two nulls are equal, and a null and a non-null are not. The instance method runs only
        // when both exist, so it never receives null from here.
        if (a == null || b == null) {
            return a == b;
        }
        return a.equalsIgnoreVersion(b);
    }

    /** Obdobi je uzavrene (uzaverka probehla). */
    @Column(name = "uzavreno", columnDefinition = "boolean not null default false")
    private boolean uzavreno;

    public boolean isUzavreno() {
        return uzavreno;
    }

    /**
     * The flag is stored as given. No checks run here.
     */
    public void setUzavreno(boolean uzavreno) {
        this.uzavreno = uzavreno;
    }

    public void setKod(String kod) {
        this.kod = kod;
    }

    public void setPlatiOdData(Calendar platiOdData) {
        this.platiOdData = platiOdData;
    }

    public void setPlatiDoData(Calendar platiDoData) {
        this.platiDoData = platiDoData;
    }
}
