package cz.talretro.vo.vyk;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSViewVo;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Vazebni doklad (jen pro cteni) nad tabulkou vazeb mezi doklady.
 */
@Entity
@Table(name = "dvazbadokl")
@AttributeOverride(name = "id", column = @Column(name = "idvazbadokl"))
@Immutable
public class VazebniDoklad extends WSAbstractValueObject implements WSViewVo {

    /** Typ vazby, napr. {@code typVazbyDokl.uhradaZALOHY}. */
    @Column(name = "typvazbydoklk")
    private String typVazbyDoklK;

    /** Modul dokladu strany A (urcuje tabulku dokladu). */
    @Column(name = "modula")
    private String modulA;

    /**
     * Id of the side-A document, looked up in the table that modulA selects; the pair modulA and
     * idDoklA names the document.
     */
    @Column(name = "iddokla", nullable = false)
    private int idDoklA;

    /** Modul dokladu strany B (urcuje tabulku dokladu). */
    @Column(name = "modulb")
    private String modulB;

    /**
     * Id of the side-B document, read together with modulB in the same way.
     */
    @Column(name = "iddoklb", nullable = false)
    private int idDoklB;

    @Column(name = "castka", nullable = false)
    private double castka;

    public String getTypVazbyDoklK() {
        return typVazbyDoklK;
    }

    public String getModulA() {
        return modulA;
    }

    public int getIdDoklA() {
        return idDoklA;
    }

    public String getModulB() {
        return modulB;
    }

    public int getIdDoklB() {
        return idDoklB;
    }

    public double getCastka() {
        return castka;
    }
}
