/*
 * Holds a fixed, ordered table that ties each EvidenceType to a master form id, a view form id and
 * an ImportStatus, and answers lookups by evidence type, by tag name and by form id. The static
 * initializer builds the table through m(), which refuses any form id that WSFormInfoSettings does
 * not know, so WSFormInfoSettings must be able to answer before this class loads. After the table
 * is filled, the initializer checks that every EvidenceType value has a row, then derives the two
 * reverse indexes BY_FORM_ID and BY_TAG_NAME from it. Any failed check throws
 * IllegalStateException during class initialization, so the class cannot be used until the table
 * is consistent.
 */
package cz.talretro.service;

import static cz.talretro.api.EvidenceType.*;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.EvidenceTypeContract;
import cz.talretro.api.ImportStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Mapování typu evidence na formuláře: hlavní (master) formulář, formulář pro výpis (view) a stav
 * importu. Value objekt a business logiku evidence určuje formulář ({@link WSFormInfoSettings}).
 * Pořadí řádků tabulky je pořadí {@link #getMappings()}.
 */
public final class EvidenceTypeMapping {

    /**
     * One-letter aliases keep each table row short: A is allowed import, N is not direct, D is
     * disallowed.
     */
    private static final ImportStatus A = ImportStatus.ALLOWED;
    private static final ImportStatus N = ImportStatus.NOT_DIRECT;
    private static final ImportStatus D = ImportStatus.DISALLOWED;

    /** Mapování všech typů evidencí v pořadí tabulky. */
    public static final Map<EvidenceType, EvidenceTypeMapping> mappings;

    /** Typ evidence podle formuláře; view formuláře mají přednost před master formuláři. */
    private static final Map<Integer, EvidenceType> BY_FORM_ID = new HashMap<>();
    /** Mapování podle cesty, anglické cesty nebo aliasu evidence. */
    private static final Map<String, EvidenceTypeMapping> BY_TAG_NAME = new HashMap<>();

    static {
        // LinkedHashMap keeps insertion order, which is the order getMappings() exposes; if m()
        // were called twice for one type, the later row would replace the value but keep the first
        // position.
        Map<EvidenceType, EvidenceTypeMapping> m = new LinkedHashMap<>();
        // typ evidence, master formulář, view formulář, stav importu
        m(m, PRODEJKA, 8013, 8013, A);
        m(m, FAKTURA_OUT, 8002, 8002, A);
        // Item (POLOZKA) types mostly carry N, while the report-like rows further down mostly
        // carry D.
        m(m, FAKTURA_OUT_POLOZKA, 8003, 8003, N);
        m(m, PRODEJKA_POLOZKA, 8014, 8014, N);
        m(m, TYP_FAKTURY_VYDANE, 8001, 8001, A);
        m(m, TYP_PRODEJKY, 8015, 8015, A);
        m(m, FAKTURA_IN, 11002, 11002, A);
        m(m, FAKTURA_IN_POLOZKA, 11003, 11003, N);
        m(m, TYP_FAKTURY_PRIJATE, 11001, 11001, A);
        m(m, POHLEDAVKA, 8102, 8102, A);
        m(m, POHLEDAVKA_POLOZKA, 8103, 8103, N);
        m(m, TYP_POHLEDAVKY, 8101, 8101, A);
        m(m, ZAVAZEK, 11102, 11102, A);
        m(m, ZAVAZEK_POLOZKA, 11103, 11103, N);
        m(m, TYP_ZAVAZKU, 11101, 11101, A);
        m(m, UPLATNENI_DANE_POHL, 17002, 17002, A);
        m(m, UPLATNENI_DANE_POHL_POLOZKA, 17003, 17003, N);
        m(m, UPLATNENI_DANE_ZAV, 17102, 17102, A);
        m(m, UPLATNENI_DANE_ZAV_POLOZKA, 17103, 17103, N);
        m(m, INTERNI_DOKLAD, 12002, 12002, A);
        m(m, INTERNI_DOKLAD_POLOZKA, 12003, 12003, N);
        m(m, TYP_INTERNIHO_DOKLADU, 12001, 12001, A);
        m(m, BANKA, 13002, 13002, A);
        m(m, BANKA_POLOZKA, 13003, 13003, N);
        m(m, TYP_BANKOVNIHO_DOKLADU, 13001, 13001, A);
        m(m, POKLADNI_POHYB, 14002, 14002, A);
        m(m, POKLADNI_POHYB_POLOZKA, 14003, 14003, N);
        m(m, TYP_POKLADNIHO_DOKLADU, 14001, 14001, A);
        m(m, SKLADOVY_POHYB, 7004, 7004, A);
        m(m, SKLADOVY_POHYB_POLOZKA, 7005, 7005, N);
        m(m, TYP_SKLADOVEHO_POHYBU, 7001, 7001, A);
        m(m, VZAJEMNY_ZAPOCET, 16002, 16002, A);
        m(m, TYP_VZAJEMNEHO_ZAPOCTU, 16001, 16001, A);
        m(m, NABIDKA_OUT, 15102, 15102, A);
        m(m, NABIDKA_OUT_POLOZKA, 15103, 15103, N);
        m(m, TYP_NABIDKY_VYDANE, 15101, 15101, A);
        m(m, NABIDKA_IN, 15202, 15202, A);
        m(m, NABIDKA_IN_POLOZKA, 15203, 15203, N);
        m(m, TYP_NABIDKY_PRIJATE, 15201, 15201, A);
        m(m, POPTAVKA_OUT, 15302, 15302, A);
        m(m, POPTAVKA_OUT_POLOZKA, 15303, 15303, N);
        m(m, TYP_POPTAVKY_VYDANE, 15301, 15301, A);
        m(m, POPTAVKA_IN, 15402, 15402, A);
        m(m, POPTAVKA_IN_POLOZKA, 15403, 15403, N);
        m(m, TYP_POPTAVKY_PRIJATE, 15401, 15401, A);
        m(m, OBJEDNAVKA_IN, 15502, 15502, A);
        m(m, OBJEDNAVKA_IN_POLOZKA, 15503, 15503, N);
        m(m, TYP_OBJEDNAVKY_PRIJATE, 15501, 15501, A);
        m(m, OBJEDNAVKA_OUT, 15602, 15602, A);
        m(m, OBJEDNAVKA_OUT_POLOZKA, 15603, 15603, N);
        m(m, TYP_OBJEDNAVKY_VYDANE, 15601, 15601, A);
        m(m, STAV_OBCHODNIHO_DOKLADU, 15010, 15010, A);
        m(m, ADRESAR, 4002, 4002, A);
        // Master and view form differ here, so BY_FORM_ID maps both 4003 and 4029 to ADR_KONTAKT.
        m(m, ADR_KONTAKT, 4003, 4029, A);
        m(m, ADR_UDALOST, 4010, 57131, A);
        m(m, SMLOUVA, 4101, 4101, A);
        m(m, SMLOUVA_POLOZKA, 4103, 4103, N);
        m(m, DODAVATELSKA_SMLOUVA, 4105, 4105, A);
        m(m, SKUPINA_ZBOZI, 6001, 6001, A);
        m(m, CENOVA_UROVEN, 6002, 6002, A);
        m(m, CENIK, 6003, 6003, A);
        m(m, CENIKOVA_SKUPINA, 6026, 6026, A);
        m(m, STAV_CENIKU, 6045, 6045, A);
        m(m, TYP_STAVU_CENIKU, 6046, 6046, A);
        m(m, INDIVIDUALNI_CENIK, 24051, 24051, D);
        m(m, SKLADOVA_KARTA, 7002, 7002, A);
        m(m, VYROBNI_CISLA, 7010, 7010, N);
        m(m, SKLAD, 7020, 7020, A);
        m(m, INVENTURA, 7025, 7025, A);
        m(m, REZERVACE, 7028, 7028, A);
        m(m, STAV_SKLADU_K_DATU, 7040, 7040, D);
        m(m, ZALOHA_K_ODPOCTU, 8019, 8019, D);
        m(m, CASTKY_K_ODPOCTU, 8020, 8020, D);
        m(m, DOPORUCENI, 8021, 8021, D);
        m(m, E_FAKTURA_STAV, 8023, 8023, D);
        m(m, FORMA_UHRADY, 20036, 20036, N);
        m(m, FORMA_UHRADY_CIS, 20033, 20033, A);
        m(m, BANKOVNI_UCET, 13020, 13020, A);
        m(m, POKLADNA, 14020, 14020, A);
        m(m, EL_BAN_FORMAT, 13021, 13021, A);
        m(m, PRIKAZ_K_UHRADE, 23005, 23005, A);
        m(m, PRIKAZ_K_INKASU, 23015, 23015, A);
        m(m, PRIKAZ_K_INKASU_POLOZKA, 23016, 23016, A);
        m(m, CERTIFIKAT, 1002, 1002, A);
        m(m, NASTAVENI, 1004, 1004, A);
        m(m, UCETNI_OBDOBI, 1005, 1005, A);
        m(m, CERTIFIKAT_EET, 1018, 1018, A);
        m(m, CERTIFIKAT_FINBRICKS, 1019, 1019, A);
        m(m, PRILOHA, 1029, 1029, A);
        m(m, REPORT, 1035, 1035, A);
        m(m, ACT_DEFINICE, 1102, 1102, A);
        m(m, UCETNI_OSNOVA, 2001, 2001, A);
        m(m, SAZBA_DPH, 1003, 1003, A);
        // DAN_EVID has a separate view form 24030, which BY_FORM_ID resolves to DAN_EVID.
        m(m, DAN_EVID, 2007, 24030, D);
        m(m, OBRAT, 2008, 2008, D);
        m(m, PREDPIS_ZAUCTOVANI, 2010, 2010, A);
        m(m, SESTAVA, 3102, 3102, A);
        m(m, UMISTENI_UCTU, 3108, 3108, N);
        m(m, PRICTENI_ROZDILU, 3109, 3109, N);
        m(m, STREDISKO, 20001, 20001, A);
        m(m, ZAKAZKA, 20002, 20002, A);
        m(m, STAT, 20004, 20004, A);
        m(m, MENA, 20005, 20005, A);
        m(m, KURZ, 20019, 20019, A);
        m(m, CINNOST, 20013, 20013, A);
        m(m, RADA, 30007, 30007, A);
        // STAT_DPH shares form 20004 with STAT; because STAT is inserted first and BY_FORM_ID uses
        // putIfAbsent, form 20004 resolves to STAT.
        m(m, STAT_DPH, 20004, 20004, A);
        m(m, PSC, 20008, 20008, A);
        m(m, UZIVATELE, 20024, 20024, A);
        m(m, CLENENI_DPH, 20025, 20025, A);
        m(m, CLEN_KON_VYK_DPH, 20026, 20026, A);
        m(m, ROLE, 20029, 20029, A);
        m(m, PRISTUPOVE_PRAVO, 20030, 20030, A);
        m(m, UCETNI_DENIK, 24001, 24001, D);
        m(m, UCETNI_DENIK_ZJEDNODUSENY, 24002, 24002, D);
        m(m, OBRATOVA_PREDVAHA, 24003, 24003, D);
        m(m, HLAVNI_KNIHA, 24004, 24004, D);
        m(m, STAV_UCTU, 24005, 24005, D);
        m(m, ROZVAHA_PO_UCTECH, 24006, 24006, D);
        m(m, VYSLEDOVKA_PO_UCTECH, 24007, 24007, D);
        m(m, VYKAZ_HOSPODARENI, 24008, 24008, D);
        m(m, POHYB_NA_UCTECH, 24010, 24010, D);
        m(m, SALDO, 24012, 24012, D);
        m(m, SALDO_K_DATU, 24013, 24013, D);
        m(m, ANALYZA_NAKUPU, 24020, 24020, D);
        m(m, ANALYZA_PRODEJE, 24021, 24021, D);
        m(m, ANALYZA_ZAKAZKY, 24022, 24022, D);
        m(m, SOUHRNNE_HLASENI_DPH, 24028, 24028, D);
        m(m, PO_SPLATNOSTI, 24031, 24031, D);
        m(m, NEUHRAZENE_PO_SPLATNOSTI, 24032, 24032, D);
        m(m, NEUHRAZENE_PO_SPLATNOSTI_2, 24033, 24033, D);
        m(m, OBRAT_POLOZKA_VIEW, 24035, 24035, D);
        m(m, KONTROLNI_HLASENI_DPH, 24080, 24080, D);
        m(m, VAZEBNI_DOKLAD, 24090, 24090, D);
        m(m, VAZBA_MEZI_DOKLADY, 30003, 30003, A);
        m(m, STROM, 30012, 30012, A);
        m(m, DOKLAD_K_UHRADE, 30015, 30015, D);
        m(m, UZIVATELSKY_DOTAZ, 30018, 30018, A);
        m(m, VAZBA, 30028, 30029, A);
        m(m, CUSTOM_BUTTON, 30032, 30032, A);
        m(m, DASHBOARD_PANEL, 30033, 30033, A);
        m(m, DOPLNEK, 30039, 30039, A);
        m(m, EET_KOMUNIKACE, 30040, 30040, D);
        m(m, TEXT, 30041, 30041, A);
        m(m, PARAM, 30042, 30042, A);
        m(m, AUTOMATIZACE, 30081, 30081, A);
        m(m, AUTOMATIZACE_TYP, 30083, 30083, A);
        m(m, API_TOKEN, 30082, 30082, A);
        m(m, API_TOKEN_ENDPOINT, 30084, 30084, N);
        m(m, E_FAKTURACE, 30088, 30088, A);
        m(m, E_FAKTURA_K_IMPORTU, 30089, 30089, D);
        m(m, OSOBA, 58102, 58102, A);
        m(m, OSOBA_BLIZKA, 58104, 58104, A);
        m(m, OSOBA_BLIZKA_HLAV, 58105, 58105, A);
        m(m, DITE, 58106, 58106, A);
        m(m, PRACOVNI_POMER, 58113, 58128, A);
        m(m, MZDA, 58120, 58120, A);
        m(m, PREHLED_ZAMESTNANCU, 58130, 58130, D);
        m(m, JMHZ_PODANI_HLAV, 58939, 58939, A);
        m(m, JMHZ_PODANI_POLOZKA, 58940, 58940, N);
        m(m, DEFINICE_UCELU, 66001, 66001, A);
        // Published as an unmodifiable view before the checks below run; if a check throws, class
        // initialization fails and the map is never reachable.
        mappings = Collections.unmodifiableMap(m);

        // Every EvidenceType constant must have a row, so lookups by EvidenceType never miss;
        // adding a constant without a row in the table above makes class initialization fail.
        for (EvidenceType evidenceType : EvidenceType.values()) {
            if (!m.containsKey(evidenceType)) {
                throw new IllegalStateException("Chybi mapovani evidence " + evidenceType);
            }
        }
        // View form ids go in first, so when one form is a view form of one type and the master
        // form of another, the view mapping wins; putIfAbsent also keeps the earliest row in table
        // order for an id shared by several rows.
        for (EvidenceTypeMapping etm : m.values()) {
            BY_FORM_ID.putIfAbsent(etm.viewFormId, etm.evidenceType);
        }
        // Master form ids only fill ids not already taken. Tag names use plain put, so if two
        // types shared a path, English path or alias, the later row in table order would win.
        for (EvidenceTypeMapping etm : m.values()) {
            BY_FORM_ID.putIfAbsent(etm.masterFormId, etm.evidenceType);
            BY_TAG_NAME.put(etm.evidenceType.getPath(), etm);
            BY_TAG_NAME.put(etm.evidenceType.getPathEn(), etm);
            // Each alias also points to its row, so getMasterFormIdForTagName and
            // getEvidenceTypeForTagName accept it like the main path.
            for (String alias : etm.evidenceType.getAliasPaths()) {
                BY_TAG_NAME.put(alias, etm);
            }
        }
    }

    /**
     * Row values never change; instances are created only by m() during static initialization.
     */
    private final EvidenceType evidenceType;
    private final int masterFormId;
    private final int viewFormId;
    private final ImportStatus importStatus;

    private EvidenceTypeMapping(EvidenceType evidenceType, int masterFormId, int viewFormId, ImportStatus importStatus) {
        this.evidenceType = evidenceType;
        this.masterFormId = masterFormId;
        this.viewFormId = viewFormId;
        this.importStatus = importStatus;
    }

    /**
     * Adds one row after checking that WSFormInfoSettings knows both form ids; a null form info
     * for either aborts the initializer with IllegalStateException naming the evidence type.
     */
    private static void m(Map<EvidenceType, EvidenceTypeMapping> m, EvidenceType evidenceType, int masterFormId,
            int viewFormId, ImportStatus importStatus) {
        if (WSFormInfoSettings.getFormInfo(masterFormId) == null || WSFormInfoSettings.getFormInfo(viewFormId) == null) {
            throw new IllegalStateException("Evidence " + evidenceType + " odkazuje na neznamy formular");
        }
        m.put(evidenceType, new EvidenceTypeMapping(evidenceType, masterFormId, viewFormId, importStatus));
    }

    public EvidenceType getEvidenceType() {
        return evidenceType;
    }

    public int getMasterFormId() {
        return masterFormId;
    }

    /**
     * Mapování všech typů evidencí v pořadí tabulky (jen pro čtení).
     */
    public static Map<EvidenceType, EvidenceTypeMapping> getMappings() {
        // Returns the shared unmodifiable view, so callers cannot add or remove rows; its mutators
        // throw UnsupportedOperationException.
        return mappings;
    }

    /**
     * Formulář pro výpis evidence; 0, když typ evidence žádný formulář nemá (virtuální a akční
     * evidence).
     */
    public static int getViewFormIdForEvidenceType(EvidenceTypeContract evidenceType) {
        // Takes the broader EvidenceTypeContract; any argument that is not an EvidenceType key of
        // the table, including null, finds no row and yields 0.
        EvidenceTypeMapping etm = mappings.get(evidenceType);
        return etm != null ? etm.viewFormId : 0;
    }

    /**
     * Hlavní formulář evidence (práva, business logika vlastností); 0 bez mapování.
     */
    public static int getMasterFormIdForEvidenceType(EvidenceType evidenceType) {
        // Since every EvidenceType has a row, the 0 fallback applies only to null.
        EvidenceTypeMapping etm = mappings.get(evidenceType);
        return etm != null ? etm.masterFormId : 0;
    }

    /**
     * Hlavní formulář evidence podle cesty (jména tagu), anglické cesty nebo aliasu; 0 pro neznámé
     * jméno.
     */
    public static int getMasterFormIdForTagName(String tagName) {
        // Lookup is exact and case-sensitive; null or an unknown string returns 0.
        EvidenceTypeMapping etm = BY_TAG_NAME.get(tagName);
        return etm != null ? etm.masterFormId : 0;
    }

    /**
     * Typ evidence podle cesty (jména tagu), anglické cesty nebo aliasu.
     *
     * @throws NullPointerException pro neznámé jméno
     */
    public static EvidenceType getEvidenceTypeForTagName(String tagName) {
        // Objects.requireNonNull turns a missing name into a NullPointerException whose message
        // includes the requested tag name.
        return Objects.requireNonNull(BY_TAG_NAME.get(tagName), "Neznama evidence: " + tagName).evidenceType;
    }

    /**
     * Typ evidence podle formuláře business logiky (view i master formulář); null pro null nebo
     * formulář bez evidence.
     */
    public static EvidenceType getEvidenceTypeForVoBL(WSValueObjectBL<?> voBL) {
        // Looks up the id of the BL object's form info in BY_FORM_ID; for form 20004 this gives
        // STAT, never STAT_DPH.
        return voBL == null ? null : BY_FORM_ID.get(voBL.getFormInfo().getId());
    }

    public static ImportStatus getImportStatus(EvidenceType evidenceType) {
        // No null check: every EvidenceType has a row, so only a null argument finds none and
        // causes a NullPointerException.
        return mappings.get(evidenceType).importStatus;
    }
}
