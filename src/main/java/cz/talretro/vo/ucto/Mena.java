package cz.talretro.vo.ucto;

import cz.talretro.vo.Ciselnik;
import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Mena: kod (ISO, napr. {@code EUR}) a symbol (napr. {@code €}).
 */
@Entity
@Table(name = "umena")
@AttributeOverride(name = "id", column = @Column(name = "idmena"))
public class Mena extends WSAbstractValueObject implements WSKodable, Ciselnik {

    @Column(name = "kod", unique = true)
    private String kod;

    @Column(name = "symbol")
    private String symbol;

    /**
     * @return stejna mena (stejny zaznam), nebo obe meny nezadane
     */
    public static boolean equalsIgnoreVersion(Mena a, Mena b) {
        // Two nulls count as equal, and a null against a currency counts as unequal. Otherwise the
        // instance comparison on a decides.
        return a == null ? b == null : a.equalsIgnoreVersion(b);
    }

    @Override
    public String getKod() {
        return kod;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * @return kod meny
     */
    @Override
    public String toString() {
        // Returns kod alone, which is null when no code is set.
        return kod;
    }
}
