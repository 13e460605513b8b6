/*
 * JPA entity mapped to table dformauhrady that links one DoklFak (column iddoklfak) to one
 * FormaUhradyCis entry (column idformauhradycis) with the amount in castka. The inherited id is
 * stored in column idformauhrady. The class has only getters, so its values are set when the
 * persistence provider loads a row.
 */
package cz.talretro.vo.dok;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Forma uhrady prodejky: kterou formou z ciselniku se prodejka platila.
 */
@Entity
@Table(name = "dformauhrady")
@AttributeOverride(name = "id", column = @Column(name = "idformauhrady"))
public class FormaUhrady extends WSAbstractValueObject {

    /**
     * Lazily fetched link to the paid document; nothing in the mapping forbids a null iddoklfak.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iddoklfak")
    private DoklFak doklFak;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idformauhradycis")
    private FormaUhradyCis formaUhradyCis;

    /** Castka zaplacena touto formou v mene prodejky. */
    @Column(name = "castka", nullable = false)
    private double castka;

    public double getCastka() {
        return castka;
    }

    public DoklFak getDoklFak() {
        return doklFak;
    }

    public FormaUhradyCis getFormaUhradyCis() {
        return formaUhradyCis;
    }
}
