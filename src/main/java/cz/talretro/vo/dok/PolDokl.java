package cz.talretro.vo.dok;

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
}
