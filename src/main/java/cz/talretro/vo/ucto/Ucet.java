package cz.talretro.vo.ucto;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Ucet uctoveho rozvrhu: kod (cislo uctu) a druh uctu.
 */
@Entity
@Table(name = "uucet")
@AttributeOverride(name = "id", column = @Column(name = "iducet"))
public class Ucet extends WSAbstractValueObject implements WSKodable {

    /**
     * The account number, declared unique. The entities shown here link to an account by iducet,
     * not by this code.
     */
    @Column(name = "kod", unique = true)
    private String kod;

    /** Druh uctu, napr. {@code druhUctu.zaverkovy}. */
    @Column(name = "druhuctuk")
    private String druhUctuK;

    /** Na uctu se vede saldo (parovani dokladu). */
    @Column(name = "saldo", nullable = false)
    private boolean saldo;

    @Override
    public String getKod() {
        return kod;
    }

    public String getDruhUctuK() {
        return druhUctuK;
    }

    /**
     * A primitive, so a loaded account always reports true or false, never null.
     */
    public boolean isSaldo() {
        return saldo;
    }
}
