package cz.talretro.vo;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Hodnota lokalizovaneho ciselniku (formular 100): jmeno ciselniku a kod hodnoty; nazev hodnoty
 * v jazyce uzivatele nese jazykovy balicek pod kodem.
 */
@Entity
@Table(name = "wlokciselnik")
@AttributeOverride(name = "id", column = @Column(name = "idlokciselnik"))
public class WSLokCiselnik extends WSAbstractValueObject implements WSKodable {

    /** Jmeno ciselniku, do ktereho hodnota patri. */
    @Column(name = "ciselnik")
    private String ciselnik;

    /**
     * Key of the value's name in the language bundle. Only getters exist, so values are read
     * through this class, never changed.
     */
    @Column(name = "kod")
    private String kod;

    public String getCiselnik() {
        return ciselnik;
    }

    @Override
    public String getKod() {
        return kod;
    }
}
