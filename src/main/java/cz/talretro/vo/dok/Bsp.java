/*
 * Maps a row of dbsp as a JPA entity with id column idbsp. Depending on the modul column, the row
 * is a bank account, a cash desk or a store. Its references to currency, number series, banking
 * formats and ledger account load lazily. Most fields have only getters. The bank connection
 * tokens and their validity dates, the IBAN and the statement download start date have setters, so
 * they are the state that code changes on a loaded row.
 */
package cz.talretro.vo.dok;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;
import cz.talretro.vo.WSModulable;
import cz.talretro.vo.ucto.Mena;
import cz.talretro.vo.ucto.Ucet;

import java.util.Calendar;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Bankovni ucet, pokladna nebo sklad podle sloupce {@code modul}: mena, dokladove rady,
 * formaty elektronickeho bankovnictvi a tokeny pripojeni k bance.
 */
@Entity
@Table(name = "dbsp")
@AttributeOverride(name = "id", column = @Column(name = "idbsp"))
public class Bsp extends WSAbstractValueObject implements WSKodable, WSModulable {

    @Column(name = "kod")
    private String kod;

    /** Modul dokladu, napr. {@code FAV}. */
    @Column(name = "modul")
    private String modul;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idmena")
    private Mena mena;

    /**
     * radaPrijem and radaVydej are two independent references to Rada in separate columns, so they
     * may point to the same series or to different ones.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idradaprijem")
    private Rada radaPrijem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idradavydej")
    private Rada radaVydej;

    /**
     * Formats are kept apart: elBanFormatVypis for statements and elBanFormatPrikaz for payment
     * orders, each in its own column.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idelbanformatvypis")
    private ElBanFormat elBanFormatVypis;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idelbanformatprikaz")
    private ElBanFormat elBanFormatPrikaz;

    /** Id klienta pripojeni pro stahovani vypisu. */
    @Column(name = "tokenvypis")
    private String tokenVypis;

    /**
     * TemporalType.DATE stores only the date, so any time of day set on the Calendar is dropped on
     * save.
     */
    @Temporal(TemporalType.DATE)
    @Column(name = "tokenvypisplatido")
    private Calendar tokenVypisPlatiDo;

    /** Id klienta pripojeni pro odesilani prikazu. */
    @Column(name = "tokenprikaz")
    private String tokenPrikaz;

    @Temporal(TemporalType.DATE)
    @Column(name = "tokenprikazplatido")
    private Calendar tokenPrikazPlatiDo;

    /** Cislo uctu ve tvaru {@code [predcisli-]cislo}. */
    @Column(name = "buc")
    private String buc;

    /** Kod banky (smerovy kod). */
    @Column(name = "smerkod")
    private String smerKod;

    @Column(name = "iban")
    private String iban;

    /** BIC banky uctu. */
    @Column(name = "bic")
    private String bic;

    /** Den, od ktereho se vypisy z banky stahuji. */
    @Temporal(TemporalType.DATE)
    @Column(name = "stahovatvypisod")
    private Calendar stahovatVypisOd;

    @Override
    public String getKod() {
        return kod;
    }

    public String getModul() {
        return modul;
    }

    public Mena getMena() {
        return mena;
    }

    /** Ucet uctove osnovy bankovniho uctu nebo pokladny (pro preceneni kurzem). */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iducet")
    private Ucet ucet;

    public Ucet getUcet() {
        return ucet;
    }

    public Rada getRadaPrijem() {
        return radaPrijem;
    }

    public Rada getRadaVydej() {
        return radaVydej;
    }

    public ElBanFormat getElBanFormatVypis() {
        return elBanFormatVypis;
    }

    public ElBanFormat getElBanFormatPrikaz() {
        return elBanFormatPrikaz;
    }

    public String getTokenVypis() {
        return tokenVypis;
    }

    /**
     * Setting the token leaves its validity date untouched, so renewing it needs a separate
     * setTokenVypisPlatiDo call, or the previous date stays.
     */
    public void setTokenVypis(String tokenVypis) {
        this.tokenVypis = tokenVypis;
    }

    public void setTokenVypisPlatiDo(Calendar tokenVypisPlatiDo) {
        this.tokenVypisPlatiDo = tokenVypisPlatiDo;
    }

    public String getTokenPrikaz() {
        return tokenPrikaz;
    }

    /**
     * Same pairing as for the statement token: tokenPrikazPlatiDo changes only through its own
     * setter.
     */
    public void setTokenPrikaz(String tokenPrikaz) {
        this.tokenPrikaz = tokenPrikaz;
    }

    public void setTokenPrikazPlatiDo(Calendar tokenPrikazPlatiDo) {
        this.tokenPrikazPlatiDo = tokenPrikazPlatiDo;
    }

    public String getBuc() {
        return buc;
    }

    public String getSmerKod() {
        return smerKod;
    }

    public String getBic() {
        return bic;
    }

    public String getIban() {
        return iban;
    }

    /**
     * Among the account identifiers only the IBAN has a setter; buc, smerKod and bic are read-only
     * through this class.
     */
    public void setIban(String iban) {
        this.iban = iban;
    }

    public Calendar getStahovatVypisOd() {
        return stahovatVypisOd;
    }

    /**
     * Also stored as DATE, so the download start is always a whole day.
     */
    public void setStahovatVypisOd(Calendar stahovatVypisOd) {
        this.stahovatVypisOd = stahovatVypisOd;
    }
}
