package cz.talretro.vo.mzdy;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSViewVo;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Radek prehledu zamestnancu (formular 58130, jen pro cteni): zamestnanec v mesici roku.
 */
@Entity
@Table(name = "mprehledzamestnancu")
@AttributeOverride(name = "id", column = @Column(name = "idprehledzamestnancu"))
@Immutable
public class PrehledZamestnancu extends WSAbstractValueObject implements WSViewVo {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idosobahlav")
    private OsobaHlav osoba;

    @Column(name = "rok", nullable = false)
    private int rok;

    /** Mesic 1-12. */
    @Column(name = "mesic", nullable = false)
    private int mesic;

    public OsobaHlav getOsoba() {
        return osoba;
    }

    public int getRok() {
        return rok;
    }

    public int getMesic() {
        return mesic;
    }
}
