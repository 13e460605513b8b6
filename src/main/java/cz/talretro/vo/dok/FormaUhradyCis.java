package cz.talretro.vo.dok;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;
import cz.talretro.vo.ucto.Mena;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Ciselnik forem uhrady (hotove, kartou, ...).
 */
@Entity
@Table(name = "dformauhradycis")
@AttributeOverride(name = "id", column = @Column(name = "idformauhradycis"))
public class FormaUhradyCis extends WSAbstractValueObject implements WSKodable {

    /**
     * Unique code, enforced only where the schema is generated from this mapping.
     */
    @Column(name = "kod", unique = true)
    private String kod;

    /** Mena, ve ktere se forma uhrady prijima; {@code null} = v kterekoli mene. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idmena")
    private Mena mena;

    /** Druh formy uhrady, napr. {@code formaUhr.hotove}. */
    @Column(name = "formauhrk")
    private String formaUhrK;

    @Override
    public String getKod() {
        return kod;
    }

    public String getFormaUhrK() {
        return formaUhrK;
    }

    /**
     * A null return means the form is accepted in any currency, not that a value is missing.
     */
    public Mena getMena() {
        return mena;
    }
}
