package cz.talretro.vo.ucto;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Cleneni DPH: kod a nazev radku cleneni, podle ktereho doklad vstupuje do priznani DPH.
 */
@Entity
@Table(name = "uclendph")
@AttributeOverride(name = "id", column = @Column(name = "idclendph"))
public class ClenDph extends WSAbstractValueObject implements WSKodable {

    /**
     * Declared unique. The display text always starts with this code.
     */
    @Column(name = "kod", unique = true)
    private String kod;

    @Column(name = "nazev")
    private String nazev;

    /** Kod plneni souhrnneho hlaseni (0 zbozi, 1 premisteni, 2 trojstranny obchod, 3 sluzby); jen u plneni do EU. */
    @Column(name = "kodplneni")
    private String kodPlneni;

    /** Odpocet dane v kracene vysi: priznani DPH ho nasobi koeficientem. */
    @Column(name = "kraceni", nullable = false)
    private boolean kraceni;

    @Override
    public String getKod() {
        return kod;
    }

    /**
     * @return kod a nazev, napr. {@code 01-02: Tuzemske plneni}
     */
    @Override
    public String toString() {
        // A null nazev gives the code alone. By Java string concatenation, a null kod with a nazev
        // prints as "null: " followed by the name.
        return nazev == null ? kod : kod + ": " + nazev;
    }
}
