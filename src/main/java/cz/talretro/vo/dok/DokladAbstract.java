package cz.talretro.vo.dok;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSEetable;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.adr.Kontakt;
import cz.talretro.vo.ucto.Cinnost;
import cz.talretro.vo.ucto.Mena;
import cz.talretro.vo.ucto.Stredisko;
import cz.talretro.vo.ucto.TypUcOp;
import cz.talretro.vo.ucto.Zakazka;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Spolecny zaklad dokladu: kod, modul, typ dokladu, smer pohybu, firma a kontaktni osoba, datum
 * vystaveni, mena, adresy pro odeslani e-mailem a stav elektronicke evidence trzeb.
 */
@MappedSuperclass
public abstract class DokladAbstract extends WSAbstractValueObject implements Doklad, WSEetable {

    /**
     * Mapped superclass: each of these columns is repeated in every document table, such as
     * ddoklfak, ddoklint and ddoklobch.
     */
    @Column(name = "kod")
    private String kod;

    /** Modul dokladu, napr. {@code FAV}. */
    @Column(name = "modul")
    private String modul;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idtypdokl")
    private TypDokl typDokl;

    /** Smer pohybu ({@code typPohybu.prijem} / {@code typPohybu.vydej}). */
    @Column(name = "typpohybuk")
    private String typPohybuK;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idfirma")
    private Adresar firma;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idkontaktosoba")
    private Kontakt kontaktOsoba;

    /** Datum vystaveni. */
    @Temporal(TemporalType.DATE)
    @Column(name = "datvyst")
    private Calendar datVyst;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idmena")
    private Mena mena;

    /** Dokladova rada, ze ktere ma doklad cislo. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idrada")
    private Rada rada;

    /** Adresy pro odeslani dokladu e-mailem oddelene carkou nebo strednikem. */
    @Column(name = "emaily", length = 1000)
    private String emaily;

    /** K e-mailu s dokladem se prilozi ISDOC. */
    @Column(name = "isdocprilohamailu", nullable = false)
    private boolean isdocPrilohaMailu;

    /** Typ evidence trzeb ({@code eetTyp.*}). */
    @Column(name = "eettypk")
    private String eetTypK;

    /** Doklad uz byl odeslan do EET. */
    @Column(name = "dokladodeslaneet", nullable = false)
    private boolean dokladOdeslanEet;

    /** Podpisovy kod poplatnika (PKP) odeslane trzby, Base64. */
    @Column(name = "eetpkp", length = 400)
    private String eetPkp;

    /** Bezpecnostni kod poplatnika (BKP) odeslane trzby. */
    @Column(name = "eetbkp", length = 50)
    private String eetBkp;

    /** Fiskalni identifikacni kod (FIK), ktery brana EET vratila. */
    @Column(name = "eetfik", length = 50)
    private String eetFik;

    @Column(name = "popis")
    private String popis;

    /** Datum zauctovani; bez nej se doklad uctuje ke dni vystaveni. */
    @Column(name = "datucto")
    private Calendar datUcto;

    /** Predpis zauctovani dokladu; bez nej plati predpis typu dokladu. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idtypucop")
    private TypUcOp typUcOp;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idstred")
    private Stredisko stredisko;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idzakazky")
    private Zakazka zakazka;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idcinnost")
    private Cinnost cinnost;

    /** Stav zauctovani: doklad ma v ucetnim deniku zapisy na ucty. */
    @Column(name = "zuctovano", columnDefinition = "boolean not null default false")
    private boolean zuctovano;

    @Override
    public String getKod() {
        return kod;
    }

    public String getPopis() {
        return popis;
    }

    public Calendar getDatUcto() {
        return datUcto;
    }

    public TypUcOp getTypUcOp() {
        return typUcOp;
    }

    public Stredisko getStredisko() {
        return stredisko;
    }

    public Zakazka getZakazka() {
        return zakazka;
    }

    public Cinnost getCinnost() {
        return cinnost;
    }

    /**
     * The column default false covers rows inserted without this column; new objects also start as
     * false.
     */
    public boolean isZuctovano() {
        return zuctovano;
    }

    public void setZuctovano(boolean zuctovano) {
        this.zuctovano = zuctovano;
    }

    @Override
    public String getModul() {
        return modul;
    }

    public TypDokl getTypDokl() {
        return typDokl;
    }

    @Override
    public String getTypPohybuK() {
        return typPohybuK;
    }

    @Override
    public Adresar getFirma() {
        return firma;
    }

    @Override
    public Kontakt getKontaktOsoba() {
        return kontaktOsoba;
    }

    @Override
    public Calendar getDatVyst() {
        return datVyst;
    }

    public Mena getMena() {
        return mena;
    }

    @Override
    public boolean isIsdocPrilohaMailu() {
        return isdocPrilohaMailu;
    }

    @Override
    public String getEetTypK() {
        return eetTypK;
    }

    public boolean isDokladOdeslanEet() {
        return dokladOdeslanEet;
    }

    /**
     * Setting this to true makes isDokladKOdeslaniEet return false.
     */
    public void setDokladOdeslanEet(boolean dokladOdeslanEet) {
        this.dokladOdeslanEet = dokladOdeslanEet;
    }

    public String getEetPkp() {
        return eetPkp;
    }

    public String getEetBkp() {
        return eetBkp;
    }

    /**
     * PKP is stored as Base64 text of up to 400 characters; BKP is limited to 50.
     */
    public void setEetPkp(String eetPkp) {
        this.eetPkp = eetPkp;
    }

    public void setEetBkp(String eetBkp) {
        this.eetBkp = eetBkp;
    }

    public String getEetFik() {
        return eetFik;
    }

    /**
     * Holds the FIK the EET gateway returned for the sent sale.
     */
    public void setEetFik(String eetFik) {
        this.eetFik = eetFik;
    }

    /**
     * @return datum dokladu, tj. datum vystaveni
     */
    public Calendar getDatumDokladu() {
        // Returns datVyst only; neither datUcto nor DoklFak's datDuzp is consulted.
        return datVyst;
    }

    @Override
    public List<String> getEmails() {
        List<String> result = new ArrayList<>();
        // Null gives an empty list, never null. Entries split on comma or semicolon are trimmed,
        // and blank ones are skipped: "a; ;b," gives [a, b]. The list is new on each call, so
        // changing it leaves emaily untouched.
        if (emaily != null) {
            for (String email : emaily.split("[,;]")) {
                if (!email.trim().isEmpty()) {
                    result.add(email.trim());
                }
            }
        }
        return result;
    }

    /**
     * Doklad ceka na odeslani do EET: jeste do ni odeslan nebyl.
     */
    @Override
    public boolean isDokladKOdeslaniEet() {
        // Depends only on dokladOdeslanEet and ignores eetTypK, so a document with no EET type
        // also reports true until the flag is set.
        return !dokladOdeslanEet;
    }

    public Rada getRada() {
        return rada;
    }

    /**
     * Changes only the series reference; kod is not renumbered here.
     */
    public void setRada(Rada rada) {
        this.rada = rada;
    }
}
