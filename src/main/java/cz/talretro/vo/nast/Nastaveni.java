package cz.talretro.vo.nast;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.adr.Stat;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.TypDokl;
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
 * Nastaveni firmy platne od urciteho dne (az do dne, od kdy plati dalsi nastaveni): udaje o firme,
 * chovani ctecky carovych kodu (EAN) a typy dokladu, ktere se pouziji, kdyz je uzivatel nezada.
 */
@Entity
@Table(name = "unastaveni")
@AttributeOverride(name = "id", column = @Column(name = "idnastaveni"))
public class Nastaveni extends WSAbstractValueObject {

    /** Den, od kdy nastaveni plati; {@code null} u nastaveni platneho od pocatku. */
    @Temporal(TemporalType.DATE)
    @Column(name = "platiod")
    private Calendar platiOdData;

    /** Stat, podle jehoz legislativy firma uctuje. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idstatlegislativa")
    private Stat statLegislativa;

    /** Podvojne ucetnictvi; jinak danova evidence. */
    @Column(name = "podvojucto", nullable = false)
    private boolean podvojUcto;

    /** Firma je v obdobi nastaveni platcem DPH. */
    @Column(name = "platcedph", nullable = false)
    private boolean platceDph;

    /** Sklad smi generovat pozadavky na vydej. */
    @Column(name = "sklgenerovatpozadavky", nullable = false)
    private boolean sklGenerovatPozadavky;

    /**
     * Stored per settings row, so each row may hold its own value. The value in force follows from
     * platiOdData.
     */
    @Column(name = "ic")
    private String ic;

    @Column(name = "email")
    private String email;

    /** Ctecka EAN nabizi realizaci objednavek prijatych. */
    @Column(name = "eanrealizaceobj", nullable = false)
    private boolean eanRealizaceObj;

    /** Ctecka EAN nabizi tvorbu faktur. */
    @Column(name = "eantvorbafak", nullable = false)
    private boolean eanTvorbaFak;

    /** Ctecka EAN nabizi tvorbu skladovych pohybu. */
    @Column(name = "eantvorbaskl", nullable = false)
    private boolean eanTvorbaSkl;

    /** Kod typu objednavky prijate, ktery se pouzije, kdyz jej uzivatel nezada. */
    @Column(name = "jakytypobpk")
    private String jakyTypObpK;

    /**
     * The document type references are lazy. Touching one outside an open session throws
     * LazyInitializationException, so read them inside the transaction or initialize them first.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idtdfavzalohovydandokl")
    private TypDokl tdFavZalohovyDanDokl;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idtdfapzalohovydandokl")
    private TypDokl tdFapZalohovyDanDokl;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idtdobchodfap")
    private TypDokl tdObchodFap;

    /**
     * Null means the EDI invoice uses tdObchodFap. The getter returns null as is, so the caller
     * applies that fallback.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idtdfapedi")
    private TypDokl tdFapEdi;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idtdobchodobp")
    private TypDokl tdObchodObp;

    /**
     * The same rule applies to EDI orders: null defers to tdObchodObp, and the caller resolves it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idtdobchodobpedi")
    private TypDokl tdObchodObpEdi;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idtdobchodsklpri")
    private TypDokl tdObchodSklPri;

    /**
     * The same applies to EDI receipts: null defers to tdObchodSklPri.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idtdskledi")
    private TypDokl tdSklEdi;

    @Column(name = "nazfirmy")
    private String nazFirmy;

    /** Identifikator firmy pro vnejsi sluzby; stejny ve vsech zaznamech nastaveni. */
    @Column(name = "uuidfirmy")
    private String uuidFirmy;

    @Column(name = "eetmodk")
    private String eetModK;

    @Column(name = "autosendmailmodk")
    private String autoSendMailModK;

    /** Nastaveni firmy, ktera ctou ulohy (viz {@code NastaveniBLImpl}): variabilni symbol OSSZ. */
    @Column(name = "osszvs")
    private String osszVs;

    /** Platce DPH je mesicni (obdobi kontrolniho hlaseni). */
    @Column(name = "typplatcemes")
    private Boolean typPlatceMes;

    /** Vychozi pokladna hotovostni uhrady faktury. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idhotovostniuhradabsp")
    private Bsp hotovostniUhradaBsp;

    /** Heslo, kterym se chrani vytvarena PDF. */
    @Column(name = "preselectedpdfpassword")
    private String preselectedPdfPassword;

    public String getNazFirmy() {
        return nazFirmy;
    }

    public void setNazFirmy(String nazFirmy) {
        this.nazFirmy = nazFirmy;
    }

    /**
     * The class has no setter for it, so it is filled only from the column.
     */
    public String getUuidFirmy() {
        return uuidFirmy;
    }

    public String getEetModK() {
        return eetModK;
    }

    /**
     * Stored as given. The code is not checked against any list.
     */
    public void setEetModK(String eetModK) {
        this.eetModK = eetModK;
    }

    /** Ucet DPH na vstupu (strana MD dokladu nakupu a vydaju). */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iducetdphvstup")
    private Ucet ucetDphVstup;

    /** Ucet DPH na vystupu (strana Dal dokladu prodeje a prijmu). */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iducetdphvystup")
    private Ucet ucetDphVystup;

    /** Ucet kurzovych ztrat (preceneni pri uzaverce). */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iducetkurzztrata")
    private Ucet ucetKurzZtrata;

    /** Ucet kurzovych zisku (preceneni pri uzaverce). */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iducetkurzzisk")
    private Ucet ucetKurzZisk;

    /**
     * Both exchange-rate accounts have nullable join columns. If either is missing, callers get
     * null and must handle it.
     */
    public Ucet getUcetKurzZtrata() {
        return ucetKurzZtrata;
    }

    public Ucet getUcetKurzZisk() {
        return ucetKurzZisk;
    }

    /**
     * Nullable like the exchange-rate accounts, so a row without a VAT account returns null here.
     */
    public Ucet getUcetDphVstup() {
        return ucetDphVstup;
    }

    public Ucet getUcetDphVystup() {
        return ucetDphVystup;
    }

    public String getAutoSendMailModK() {
        return autoSendMailModK;
    }

    public void setAutoSendMailModK(String autoSendMailModK) {
        this.autoSendMailModK = autoSendMailModK;
    }

    /**
     * Null marks the settings as valid from the beginning. A date changes which days this row
     * covers, up to the date of the next row.
     */
    public void setPlatiOdData(Calendar platiOdData) {
        this.platiOdData = platiOdData;
    }

    public void setStatLegislativa(Stat statLegislativa) {
        this.statLegislativa = statLegislativa;
    }

    /**
     * Returns the stored Calendar itself, not a copy. Changing it changes the entity, and a
     * managed instance writes that change back on flush.
     */
    public Calendar getPlatiOdData() {
        return platiOdData;
    }

    public Stat getStatLegislativa() {
        return statLegislativa;
    }

    public boolean isPodvojUcto() {
        return podvojUcto;
    }

    /**
     * Holds for this settings row only. Payer status on a given day depends on picking the row
     * valid on that day.
     */
    public boolean isPlatceDph() {
        return platceDph;
    }

    public boolean isSklGenerovatPozadavky() {
        return sklGenerovatPozadavky;
    }

    public String getIc() {
        return ic;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The three reader flags are independent, and any combination, including none, can be stored.
     */
    public boolean isEanRealizaceObj() {
        return eanRealizaceObj;
    }

    public boolean isEanTvorbaFak() {
        return eanTvorbaFak;
    }

    public boolean isEanTvorbaSkl() {
        return eanTvorbaSkl;
    }

    /**
     * A code string, unlike the other defaults, which are TypDokl references. The column is
     * nullable.
     */
    public String getJakyTypObpK() {
        return jakyTypObpK;
    }

    /**
     * @return typ zalohoveho danoveho dokladu k prijate platbe zalohove faktury vydane
     */
    public TypDokl getTdFavZalohovyDanDokl() {
        return tdFavZalohovyDanDokl;
    }

    /**
     * @return typ zalohoveho danoveho dokladu k zaplacene zalohove fakture prijate
     */
    public TypDokl getTdFapZalohovyDanDokl() {
        return tdFapZalohovyDanDokl;
    }

    /**
     * @return typ faktury prijate z obchodnich dokladu
     */
    public TypDokl getTdObchodFap() {
        return tdObchodFap;
    }

    /**
     * @return typ faktury prijate z EDI; {@code null} = jako {@link #getTdObchodFap()}
     */
    public TypDokl getTdFapEdi() {
        return tdFapEdi;
    }

    /**
     * @return typ objednavky prijate z obchodnich dokladu
     */
    public TypDokl getTdObchodObp() {
        return tdObchodObp;
    }

    /**
     * @return typ objednavky prijate z EDI; {@code null} = jako {@link #getTdObchodObp()}
     */
    public TypDokl getTdObchodObpEdi() {
        return tdObchodObpEdi;
    }

    /**
     * @return typ prijemky z obchodnich dokladu
     */
    public TypDokl getTdObchodSklPri() {
        return tdObchodSklPri;
    }

    /**
     * @return typ prijemky z EDI; {@code null} = jako {@link #getTdObchodSklPri()}
     */
    public TypDokl getTdSklEdi() {
        return tdSklEdi;
    }
}
