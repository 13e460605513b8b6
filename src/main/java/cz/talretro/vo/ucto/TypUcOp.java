/*
 * Posting rule of table utypucop: a code and a module, plus two lazy account links that give the
 * debit (MD) and credit (Dal) sides. It implements WSKodable through getKod and exposes the module
 * through getModul.
 */
package cz.talretro.vo.ucto;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;
import cz.talretro.vo.WSModulable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Predpis zauctovani (typ ucetni operace) dokladu modulu: ucty stran MD a Dal, mezi ktere se
 * doklad uctuje.
 */
@Entity
@Table(name = "utypucop")
@AttributeOverride(name = "id", column = @Column(name = "idtypucop"))
public class TypUcOp extends WSAbstractValueObject implements WSKodable, WSModulable {

    /**
     * Unlike the code lists in this package, kod is not unique, so the same code may appear on
     * several rows, for instance in different modules.
     */
    @Column(name = "kod")
    private String kod;

    /** Modul dokladu, napr. {@code FAV}. */
    @Column(name = "modul")
    private String modul;

    /**
     * Both account links are nullable in the mapping, so getMdUcet and getDalUcet may return null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idmducet")
    private Ucet mdUcet;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iddalucet")
    private Ucet dalUcet;

    public Ucet getMdUcet() {
        return mdUcet;
    }

    public Ucet getDalUcet() {
        return dalUcet;
    }

    @Override
    public String getKod() {
        return kod;
    }

    public String getModul() {
        return modul;
    }
}
