/*
 * JPA entity in table wparametr holding one stored value under its parameter name code, with both
 * read only through getters.
 */
package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Ulozena hodnota parametru.
 */
@Entity
@Table(name = "wparametr")
@AttributeOverride(name = "id", column = @Column(name = "idparametr"))
public class Parametr extends WSAbstractValueObject {

    /** Nazev parametru. */
    @Column(name = "paramk")
    private String paramK;

    /**
     * The value as text, up to 4000 characters in the generated column.
     */
    @Column(name = "hodnota", length = 4000)
    private String hodnota;

    public String getParamK() {
        return paramK;
    }

    public String getHodnota() {
        return hodnota;
    }
}
