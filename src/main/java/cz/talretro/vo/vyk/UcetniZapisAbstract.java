/*
 * Read-only base mapping for accounting entries. As a JPA mapped superclass, it has no table of
 * its own: each entity subclass gets these columns in its own table. Plain columns hold the dates,
 * document texts, symbols, module and two flags. Five lazy many-to-one links point to the
 * currency, centre, contract, activity and company records. There are only getters, so values
 * reach the fields from the database through field access.
 */
package cz.talretro.vo.vyk;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSViewVo;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.ucto.Cinnost;
import cz.talretro.vo.ucto.Mena;
import cz.talretro.vo.ucto.Stredisko;
import cz.talretro.vo.ucto.Zakazka;

import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

/**
 * Spolecne udaje ucetniho zapisu (jen pro cteni): doklad, data, symboly, modul a ucetni dimenze.
 */
@MappedSuperclass
public abstract class UcetniZapisAbstract extends WSAbstractValueObject implements WSViewVo {

    @Column(name = "datucto")
    private Calendar datUcto;
    @Column(name = "datvyst")
    private Calendar datVyst;
    /** Cislo dokladu. */
    @Column(name = "kod")
    private String kod;
    @Column(name = "popis")
    private String popis;
    @Column(name = "varsym")
    private String varSym;
    @Column(name = "parsym")
    private String parSym;
    /** Modul dokladu, napr. {@code FAV}. */
    @Column(name = "modul")
    private String modul;
    /**
     * A primitive boolean with nullable = false: the column must always hold a value, because a
     * null could not be loaded into the field.
     */
    @Column(name = "zuctovano", nullable = false)
    private boolean zuctovano;
    @Column(name = "uhrazeno", nullable = false)
    private boolean uhrazeno;
    /**
     * Lazy link: the getter may return an uninitialized proxy, and reading its fields needs the
     * persistence context to still be open.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idmeny")
    private Mena mena;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idstred")
    private Stredisko stredisko;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idzakazky")
    private Zakazka zakazka;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idcinnost")
    private Cinnost cinnost;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idfirmy")
    private Adresar firma;

    public Calendar getDatUcto() {
        return datUcto;
    }

    public String getKod() {
        return kod;
    }

    public String getModul() {
        return modul;
    }

    public String getPopis() {
        return popis;
    }

    public Stredisko getStredisko() {
        return stredisko;
    }

    public Cinnost getCinnost() {
        return cinnost;
    }

    public Mena getMena() {
        return mena;
    }

    public Adresar getFirma() {
        return firma;
    }
}
