/*
 * Maps a serial number row of svyrobnicislo: a code plus one link to the document item that
 * received it and one to the item that issued it. Both links are lazy and nullable in the mapping,
 * so a row may have a receipt link and no issue link.
 */
package cz.talretro.vo.skl;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.dok.PolDokl;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Vyrobni cislo prijate nebo vydane polozkou skladoveho dokladu.
 */
@Entity
@Table(name = "svyrobnicislo")
@AttributeOverride(name = "id", column = @Column(name = "idvyrobnicislo"))
public class VyrobniCislo extends WSAbstractValueObject {

    /**
     * Unlike the code lists in the ucto package, kod has no unique constraint here, so the same
     * code may appear on several rows.
     */
    @Column(name = "kod")
    private String kod;

    /** Polozka dokladu, kterou bylo vyrobni cislo prijato. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idpoldoklprijem")
    private PolDokl polDoklPrijem;

    /** Polozka dokladu, kterou bylo vyrobni cislo vydano. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idpoldoklvydej")
    private PolDokl polDoklVydej;

    public String getKod() {
        return kod;
    }

    public PolDokl getPolDoklPrijem() {
        return polDoklPrijem;
    }

    /**
     * Returns null when idpoldoklvydej is empty in the row.
     */
    public PolDokl getPolDoklVydej() {
        return polDoklVydej;
    }
}
