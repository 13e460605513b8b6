/*
 * Shared mapping of a tax-record row as a @MappedSuperclass, whose protected fields become columns
 * of each subclass's table, here DanEvid on udanevid. The fields are protected so subclass
 * constructors can set them directly. Outside code can only read the date, code, account and the
 * two amounts through getters.
 */
package cz.talretro.vo.ucto;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.nast.UcetniObdobi;

import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

/**
 * Zaznam danove evidence (tabulka {@code udanevid}): prijem nebo vydaj dokladu na vynosovem nebo
 * nakladovem uctu.
 */
@MappedSuperclass
public abstract class DanEvidAbstract extends WSAbstractValueObject {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iducetobdobi")
    protected UcetniObdobi ucetniObdobi;
    @Column(name = "datucto")
    protected Calendar datUcto;
    @Column(name = "kod")
    protected String kod;
    @Column(name = "popis")
    protected String popis;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iducet")
    protected Ucet ucet;
    /**
     * Primitive double with nullable = false, so an amount that was never set is 0, not null.
     */
    @Column(name = "prijem", nullable = false)
    protected double prijem;
    @Column(name = "vydej", nullable = false)
    protected double vydej;

    public Calendar getDatUcto() {
        return datUcto;
    }

    public String getKod() {
        return kod;
    }

    public Ucet getUcet() {
        return ucet;
    }

    public double getPrijem() {
        return prijem;
    }

    public double getVydej() {
        return vydej;
    }
}
