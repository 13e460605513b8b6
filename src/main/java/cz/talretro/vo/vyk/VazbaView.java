package cz.talretro.vo.vyk;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSViewVo;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Uzivatelska vazba zaznamu (jen pro cteni) nad tabulkou uzivatelskych vazeb.
 */
@Entity
@Table(name = "wvazba")
@AttributeOverride(name = "id", column = @Column(name = "idvazba"))
@Immutable
public class VazbaView extends WSAbstractValueObject implements WSViewVo {

    /** Klic beanu zaznamu strany A (jmeno tridy value objektu s malym pocatecnim pismenem). */
    @Column(name = "beankeya")
    private String beanKeyA;

    /**
     * Identifies a record only together with beanKeyA, since ids of different tables can coincide.
     * Primitive, so the column must never be null.
     */
    @Column(name = "idtaba", nullable = false)
    private int idTabA;

    /** Klic beanu zaznamu strany B. */
    @Column(name = "beankeyb")
    private String beanKeyB;

    /**
     * Same rule for side B, paired with beanKeyB.
     */
    @Column(name = "idtabb", nullable = false)
    private int idTabB;

    public String getBeanKeyA() {
        return beanKeyA;
    }

    public int getIdTabA() {
        return idTabA;
    }

    public String getBeanKeyB() {
        return beanKeyB;
    }

    public int getIdTabB() {
        return idTabB;
    }
}
