package cz.talretro.vo.ucto;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.adr.Stat;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Ulozene (podane) priznani DPH: stat legislativy a obdobi (rok a mesic, nebo rok a ctvrtleti).
 */
@Entity
@Table(name = "uradekpriznanidph")
@AttributeOverride(name = "id", column = @Column(name = "idradekpriznanidph"))
public class RadekPriznaniDph extends WSAbstractValueObject {

    /**
     * The state whose legislation the return follows. The mapping lets it be null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idstat")
    private Stat stat;

    @Column(name = "rok", nullable = false)
    private int rok;

    /** Mesic 1-12 u mesicniho priznani, jinak {@code null}. */
    @Column(name = "mesic")
    private Integer mesic;

    /** Ctvrtleti 1-4 u ctvrtletniho priznani, jinak {@code null}. */
    @Column(name = "ctvrtleti")
    private Integer ctvrtleti;

    public RadekPriznaniDph() {
    }

    /**
     * A monthly return passes mesic with null ctvrtleti, a quarterly one the reverse. For example,
     * null and 2 mean the second quarter. The values are stored unchecked.
     */
    public RadekPriznaniDph(Stat stat, int rok, Integer mesic, Integer ctvrtleti) {
        this.stat = stat;
        this.rok = rok;
        this.mesic = mesic;
        this.ctvrtleti = ctvrtleti;
    }

    public Stat getStat() {
        return stat;
    }

    /**
     * The year is primitive and never null. Together with mesic or ctvrtleti it identifies the
     * period.
     */
    public int getRok() {
        return rok;
    }

    public Integer getMesic() {
        return mesic;
    }

    public Integer getCtvrtleti() {
        return ctvrtleti;
    }
}
