package cz.talretro.vo.mzdy;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSViewVo;

import java.util.Calendar;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Radek prehledu pracovnich pomeru (jen pro cteni): pracovni pomer a udaje osoby platne v obdobi.
 */
@Entity
@Table(name = "mpracpomview")
@AttributeOverride(name = "id", column = @Column(name = "idpracpomview"))
@Immutable
public class PracPomView extends WSAbstractValueObject implements WSViewVo {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idpracpom")
    private PracPom pracPom;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idosobahlav")
    private OsobaHlav osobaHlav;

    /** Id udaju osoby ({@link Osoba}) platnych v obdobi. */
    @Column(name = "idosoba", nullable = false)
    private int idOsoba;

    /** Den nastupu do pracovniho pomeru. */
    @Column(name = "datnastup")
    private Calendar datNastup;

    /** Den skonceni pracovniho pomeru; null u trvajiciho. */
    @Column(name = "datukonceni")
    private Calendar datUkonceni;

    public PracPom getPracPom() {
        return pracPom;
    }

    public int getIdOsoba() {
        return idOsoba;
    }
}
