/*
 * Maps one period version of an employment in mpracpom: the person header, the PracPomHlav
 * employment header that groups the versions, and the start and end dates. Both associations are
 * lazy, so the getters may return proxies that need an open session. PrehledZamestnancu reads this
 * table directly and counts a row as active in a month when its start is null or before the month
 * ends and its end is null or not before the month's first day.
 */
package cz.talretro.vo.mzdy;

import cz.talretro.vo.WSAbstractValueObject;

import java.util.Calendar;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Pracovni pomer zamestnance platny v obdobi; patri k hlavicce {@link PracPomHlav}.
 */
@Entity
@Table(name = "mpracpom")
@AttributeOverride(name = "id", column = @Column(name = "idpracpom"))
public class PracPom extends WSAbstractValueObject {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idosobahlav")
    private OsobaHlav osoba;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idpracpomhlav")
    private PracPomHlav pracPomHlav;

    /**
     * The start date is stored without a time, and PrehledZamestnancu treats a null start as
     * having no lower bound.
     */
    @Temporal(TemporalType.DATE)
    @Column(name = "datnastup")
    private Calendar datNastup;

    /** Den skonceni; null u trvajiciho pomeru. */
    @Temporal(TemporalType.DATE)
    @Column(name = "datukonceni")
    private Calendar datUkonceni;

    public OsobaHlav getOsoba() {
        return osoba;
    }

    public PracPomHlav getPracPomHlav() {
        return pracPomHlav;
    }

    public Calendar getDatNastup() {
        return datNastup;
    }

    public Calendar getDatUkonceni() {
        return datUkonceni;
    }
}
