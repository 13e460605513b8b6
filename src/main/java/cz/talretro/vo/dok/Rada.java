/*
 * Document series entity in drada with id column idrada, holding the series code, module, code
 * prefix and the counter cisAkt. The counter is the only field that has a setter.
 */
package cz.talretro.vo.dok;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;
import cz.talretro.vo.WSModulable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Dokladova rada modulu.
 */
@Entity
@Table(name = "drada")
@AttributeOverride(name = "id", column = @Column(name = "idrada"))
public class Rada extends WSAbstractValueObject implements WSKodable, WSModulable {

    @Column(name = "kod")
    private String kod;

    /** Modul dokladu, napr. {@code FAV}. */
    @Column(name = "modul")
    private String modul;

    /** Predpona kodu dokladu rady. */
    @Column(name = "prefix")
    private String prefix;

    /** Posledni cislo, ktere rada pridelila. */
    @Column(name = "cisakt", nullable = false)
    private int cisAkt;

    @Override
    public String getKod() {
        return kod;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getCisAkt() {
        return cisAkt;
    }

    /**
     * Stores the given number as is; nothing here increments it or checks that it grows, so the
     * caller decides the next value and must save it.
     */
    public void setCisAkt(int cisAkt) {
        this.cisAkt = cisAkt;
    }

    public String getModul() {
        return modul;
    }
}
