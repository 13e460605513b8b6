package cz.talretro.vo.ucto;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Ulozene (podane) kontrolni hlaseni DPH; dodatecne hlaseni odkazuje na puvodni.
 */
@Entity
@Table(name = "upriznanikonvykdph")
@AttributeOverride(name = "id", column = @Column(name = "idpriznanikonvykdph"))
public class PriznaniKonVykDph extends WSAbstractValueObject {

    /**
     * The year is primitive and never null, unlike the month and the quarter.
     */
    @Column(name = "rok", nullable = false)
    private int rok;

    /** Mesic hlaseni (1 = leden); {@code null} u ctvrtletniho hlaseni. */
    @Column(name = "mesic")
    private Integer mesic;

    /** Ctvrtleti hlaseni (1 az 4); {@code null} u mesicniho hlaseni. */
    @Column(name = "ctvrt")
    private Integer ctvrt;

    public PriznaniKonVykDph() {
    }

    /**
     * A monthly report passes a month and a null quarter, a quarterly one the reverse. The values
     * are stored as given.
     */
    public PriznaniKonVykDph(int rok, Integer mesic, Integer ctvrt) {
        this.rok = rok;
        this.mesic = mesic;
        this.ctvrt = ctvrt;
    }

    public int getRok() {
        return rok;
    }

    public Integer getMesic() {
        return mesic;
    }

    public Integer getCtvrt() {
        return ctvrt;
    }
}
