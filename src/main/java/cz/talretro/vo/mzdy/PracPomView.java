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
import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Subselect;
import org.hibernate.annotations.Synchronize;

/**
 * Radek prehledu pracovnich pomeru (jen pro cteni): pracovni pomer a udaje osoby platne v obdobi
 * (posledni udaje osoby; 0, kdyz osoba zadne nema). Id je id pracovniho pomeru.
 */
@Entity
@Subselect("select pp.idpracpom as idpracpomview, pp.idpracpom, pp.idosobahlav, coalesce((select max(o.idosoba)"
        + " from mosoba o where o.idosobahlav = pp.idosobahlav), 0) as idosoba, pp.datnastup, pp.datukonceni from mpracpom pp")
@Synchronize({"mpracpom", "mosoba"})
@AttributeOverride(name = "id", column = @Column(name = "idpracpomview"))
@Immutable
public class PracPomView extends WSAbstractValueObject implements WSViewVo {

    // The view id and pracPom come from the same idpracpom column, so each employment gives
    // exactly one row. Through @Synchronize, pending changes to mpracpom and mosoba are flushed
    // before the view is queried.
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

    // Returns 0 when the person header has no Osoba row (coalesce in the subselect). Otherwise it
    // returns the highest idosoba of that header.
    public int getIdOsoba() {
        return idOsoba;
    }
}
