/*
 * Concrete entity for table udanevid. Its columns and getters come from DanEvidAbstract, and this
 * class adds only the constructors; the full one sets every mapped field except the inherited id.
 */
package cz.talretro.vo.ucto;

import cz.talretro.vo.nast.UcetniObdobi;

import java.util.Calendar;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Zaznam danove evidence (formular 2007), prepocitavany z pohybu na uctech.
 */
@Entity
@Table(name = "udanevid")
@AttributeOverride(name = "id", column = @Column(name = "iddanevid"))
public class DanEvid extends DanEvidAbstract {

    /**
     * No-argument constructor needed by JPA to load rows.
     */
    public DanEvid() {
    }

    public DanEvid(UcetniObdobi ucetniObdobi, Calendar datUcto, String kod, String popis, Ucet ucet, double prijem,
            double vydej) {
        this.ucetniObdobi = ucetniObdobi;
        this.datUcto = datUcto;
        this.kod = kod;
        this.popis = popis;
        this.ucet = ucet;
        // The amounts are primitive doubles, so a record with only income passes 0 as vydej;
        // neither amount can be null.
        this.prijem = prijem;
        this.vydej = vydej;
    }
}
