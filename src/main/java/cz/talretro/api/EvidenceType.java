/*
 * Maps each evidence to the names a URL may use for it: a Czech path, an English path and optional
 * alias paths. Constants built with one argument derive the Czech path from their own name and get
 * no aliases. Constants with two or more arguments set the Czech path explicitly and pass any
 * further strings as aliases. matchesPath compares a URL segment against all three kinds of name,
 * and getAliasPaths hands out the aliases, falling back to the Czech path.
 */
package cz.talretro.api;

import java.util.Arrays;

/**
 * Typy evidencí dostupných přes URL {@code /c/{firma}/{evidence}}. Cesta evidence je jméno
 * konstanty malými písmeny s pomlčkami, pokud konstanta neuvádí vlastní; formuláře, value objekty
 * a business logiku evidencí drží {@code cz.talretro.service.EvidenceTypeMapping}.
 */
public enum EvidenceType implements EvidenceTypeContract {

    ACT_DEFINICE("workflow-definition"),
    ADRESAR("address-book"),
    /**
     * The explicit path equals the derived one here; the extra string makes "kontakty" an alias,
     * so matchesPath accepts "contact", "adr-kontakt" and "kontakty".
     */
    ADR_KONTAKT("contact", "adr-kontakt", "kontakty"),
    ADR_UDALOST("event", "adr-udalost", "udalosti"),
    ANALYZA_NAKUPU("purchase-analysis"),
    ANALYZA_PRODEJE("sales-analysis"),
    ANALYZA_ZAKAZKY("job-analysis"),
    API_TOKEN("api-token"),
    API_TOKEN_ENDPOINT("api-token-endpoint"),
    AUTOMATIZACE("automation"),
    AUTOMATIZACE_TYP("automation-type"),
    BANKA("bank"),
    BANKA_POLOZKA("bank-item"),
    BANKOVNI_UCET("bank-account"),
    /**
     * Two-argument form: the varargs are empty, so there are no aliases and getAliasPaths returns
     * just {"castky-k-odpoctu"}.
     */
    CASTKY_K_ODPOCTU("amounts-to-deduct", "castky-k-odpoctu"),
    CENIK("price-list", "cenik", "ceniky"),
    CENIKOVA_SKUPINA("price-list-group"),
    CENOVA_UROVEN("price-level", "cenova-uroven", "cenHladiny"),
    CERTIFIKAT("certificate"),
    /**
     * Listed in CompanyContext.IGNORED_EVIDENCES together with EET_KOMUNIKACE, so
     * isEvidenceIgnoredInPermissions is true for "eet-certificate" and "certifikat-eet".
     */
    CERTIFIKAT_EET("eet-certificate"),
    CERTIFIKAT_FINBRICKS("finbricks-certificate"),
    CINNOST("activity"),
    CLENENI_DPH("vat-classification"),
    CLEN_KON_VYK_DPH("vat-control-statement-classification"),
    CUSTOM_BUTTON("custom-button"),
    DAN_EVID("tax-records"),
    DASHBOARD_PANEL("dashboard-panel"),
    DEFINICE_UCELU("purpose-definition", "definice-ucelu", "ucely"),
    DITE("child"),
    DODAVATELSKA_SMLOUVA("supplier-contract"),
    DOKLAD_K_UHRADE("document-to-pay"),
    DOPLNEK("addon"),
    DOPORUCENI("recommendation"),
    /**
     * Also in CompanyContext.IGNORED_EVIDENCES; its derived path is "eet-komunikace".
     */
    EET_KOMUNIKACE("eet-communication"),
    E_FAKTURACE("e-invoicing"),
    E_FAKTURA_K_IMPORTU("e-invoices-to-import", "e-faktury-k-importu"),
    E_FAKTURA_STAV("e-invoice-state"),
    EL_BAN_FORMAT("electronic-banking-format"),
    /**
     * The explicit path differs from the derived one: the URL uses "faktura-prijata", and
     * "faktura-in" does not match.
     */
    FAKTURA_IN("received-invoice", "faktura-prijata"),
    FAKTURA_IN_POLOZKA("received-invoice-item"),
    FAKTURA_OUT("issued-invoice", "faktura-vydana"),
    FAKTURA_OUT_POLOZKA("issued-invoice-item"),
    FORMA_UHRADY("payment-method"),
    FORMA_UHRADY_CIS("payment-method-list"),
    HLAVNI_KNIHA("general-ledger"),
    INDIVIDUALNI_CENIK("individual-price-list"),
    INTERNI_DOKLAD("internal-document"),
    INTERNI_DOKLAD_POLOZKA("internal-document-item"),
    INVENTURA("stocktaking"),
    JMHZ_PODANI_HLAV("jmhz-filing-header"),
    JMHZ_PODANI_POLOZKA("jmhz-filing-item"),
    KONTROLNI_HLASENI_DPH("vat-control-statement"),
    KURZ("exchange-rate"),
    MENA("currency"),
    MZDA("wage"),
    NABIDKA_IN("received-offer"),
    NABIDKA_IN_POLOZKA("received-offer-item"),
    NABIDKA_OUT("issued-offer"),
    NABIDKA_OUT_POLOZKA("issued-offer-item"),
    NASTAVENI("settings"),
    NEUHRAZENE_PO_SPLATNOSTI("unpaid-overdue"),
    /**
     * Digits stay as they are in the derived path, giving "neuhrazene-po-splatnosti-2".
     */
    NEUHRAZENE_PO_SPLATNOSTI_2("unpaid-overdue-2"),
    OBJEDNAVKA_IN("received-order"),
    OBJEDNAVKA_IN_POLOZKA("received-order-item"),
    OBJEDNAVKA_OUT("issued-order"),
    OBJEDNAVKA_OUT_POLOZKA("issued-order-item"),
    OBRAT("turnover"),
    OBRATOVA_PREDVAHA("trial-balance"),
    OBRAT_POLOZKA_VIEW("turnover-item"),
    OSOBA("person"),
    OSOBA_BLIZKA("related-person"),
    OSOBA_BLIZKA_HLAV("related-person-header"),
    PARAM("parameter"),
    POHLEDAVKA("receivable"),
    POHLEDAVKA_POLOZKA("receivable-item"),
    POHYB_NA_UCTECH("account-movements"),
    POKLADNA("cash-desk"),
    POKLADNI_POHYB("cash-movement"),
    POKLADNI_POHYB_POLOZKA("cash-movement-item"),
    POPTAVKA_IN("received-inquiry"),
    POPTAVKA_IN_POLOZKA("received-inquiry-item"),
    POPTAVKA_OUT("issued-inquiry"),
    POPTAVKA_OUT_POLOZKA("issued-inquiry-item"),
    PO_SPLATNOSTI("overdue"),
    PRACOVNI_POMER("employment"),
    PREDPIS_ZAUCTOVANI("posting-rule"),
    PREHLED_ZAMESTNANCU("employee-overview"),
    PRICTENI_ROZDILU("difference-addition"),
    PRIKAZ_K_INKASU("collection-order"),
    PRIKAZ_K_INKASU_POLOZKA("collection-order-item"),
    PRIKAZ_K_UHRADE("payment-order"),
    PRILOHA("attachment", "priloha", "prilohy"),
    PRISTUPOVE_PRAVO("access-right"),
    PRODEJKA("sales-receipt"),
    PRODEJKA_POLOZKA("sales-receipt-item"),
    PSC("postcode"),
    RADA("document-series"),
    REPORT("report", "report", "reporty"),
    REZERVACE("reservation"),
    ROLE("role"),
    ROZVAHA_PO_UCTECH("balance-sheet-by-accounts"),
    SALDO("balance"),
    SALDO_K_DATU("balance-to-date"),
    SAZBA_DPH("vat-rate"),
    SESTAVA("statement"),
    SKLAD("warehouse"),
    SKLADOVA_KARTA("stock-card", "skladova-karta", "skladKarty"),
    SKLADOVY_POHYB("stock-movement"),
    SKLADOVY_POHYB_POLOZKA("stock-movement-item"),
    SKUPINA_ZBOZI("goods-group"),
    SMLOUVA("contract"),
    SMLOUVA_POLOZKA("contract-item", "smlouva-polozka", "polozkySmlouvy"),
    SOUHRNNE_HLASENI_DPH("ec-sales-list"),
    STAT("country"),
    STAT_DPH("vat-country"),
    STAV_CENIKU("price-list-stock", "stav-ceniku", "stavyCeniku"),
    STAV_OBCHODNIHO_DOKLADU("trade-document-state"),
    STAV_SKLADU_K_DATU("stock-to-date"),
    STAV_UCTU("account-balance"),
    STREDISKO("centre"),
    STROM("tree"),
    TEXT("text"),
    TYP_BANKOVNIHO_DOKLADU("bank-document-type"),
    TYP_FAKTURY_PRIJATE("received-invoice-type"),
    TYP_FAKTURY_VYDANE("issued-invoice-type"),
    TYP_INTERNIHO_DOKLADU("internal-document-type"),
    TYP_NABIDKY_PRIJATE("received-offer-type"),
    TYP_NABIDKY_VYDANE("issued-offer-type"),
    TYP_OBJEDNAVKY_PRIJATE("received-order-type"),
    TYP_OBJEDNAVKY_VYDANE("issued-order-type"),
    TYP_POHLEDAVKY("receivable-type"),
    TYP_POKLADNIHO_DOKLADU("cash-document-type"),
    TYP_POPTAVKY_PRIJATE("received-inquiry-type"),
    TYP_POPTAVKY_VYDANE("issued-inquiry-type"),
    TYP_PRODEJKY("sales-receipt-type"),
    TYP_SKLADOVEHO_POHYBU("stock-movement-type"),
    TYP_STAVU_CENIKU("price-list-stock-type"),
    TYP_VZAJEMNEHO_ZAPOCTU("mutual-offset-type"),
    TYP_ZAVAZKU("payable-type"),
    UCETNI_DENIK("accounting-journal"),
    UCETNI_DENIK_ZJEDNODUSENY("simplified-accounting-journal"),
    UCETNI_OBDOBI("accounting-period"),
    UCETNI_OSNOVA("chart-of-accounts"),
    UMISTENI_UCTU("account-placement"),
    UPLATNENI_DANE_POHL("tax-claim-receivable"),
    UPLATNENI_DANE_POHL_POLOZKA("tax-claim-receivable-item"),
    UPLATNENI_DANE_ZAV("tax-claim-payable"),
    UPLATNENI_DANE_ZAV_POLOZKA("tax-claim-payable-item"),
    UZIVATELE("users"),
    UZIVATELSKY_DOTAZ("user-query"),
    /**
     * The path "uzivatelske-vazby" replaces the derived "vazba"; with no aliases, getAliasPaths
     * yields {"uzivatelske-vazby"}.
     */
    VAZBA("user-relations", "uzivatelske-vazby"),
    VAZBA_MEZI_DOKLADY("document-link", "vazba-mezi-doklady", "vazby"),
    /**
     * The explicit path "vazebni-doklady" is plural, where the derived form would be
     * "vazebni-doklad".
     */
    VAZEBNI_DOKLAD("linked-documents", "vazebni-doklady"),
    VYKAZ_HOSPODARENI("profit-and-loss"),
    VYROBNI_CISLA("serial-numbers"),
    VYSLEDOVKA_PO_UCTECH("income-statement-by-accounts"),
    VZAJEMNY_ZAPOCET("mutual-offset"),
    ZAKAZKA("job"),
    ZALOHA_K_ODPOCTU("advances-to-deduct", "zalohy-k-odpoctu"),
    ZAVAZEK("payable"),
    ZAVAZEK_POLOZKA("payable-item");

    /**
     * Czech path; for one-argument constants it is derived once at construction, e.g. DAN_EVID
     * becomes "dan-evid".
     */
    private final String path;
    /**
     * English path, given explicitly by every constant through either constructor.
     */
    private final String pathEn;
    /**
     * Extra names; for the constants shown it is never null, because the one-argument constructor
     * stores an empty array and varargs give an empty array when no aliases are passed.
     */
    private final String[] aliasPaths;

    /**
     * Cesta je jméno konstanty malými písmeny s pomlčkami, bez aliasů.
     */
    EvidenceType(String pathEn) {
        // Lowercasing and then replacing '_' by '-' turns UCETNI_DENIK_ZJEDNODUSENY into
        // "ucetni-denik-zjednoduseny".
        this.path = name().toLowerCase().replace('_', '-');
        this.pathEn = pathEn;
        this.aliasPaths = new String[0];
    }

    /**
     * Used when the Czech path cannot be derived or aliases are needed; the path is taken as
     * given, even when it equals the derived form, as in ADR_KONTAKT.
     */
    EvidenceType(String pathEn, String path, String... aliasPaths) {
        this.path = path;
        this.pathEn = pathEn;
        this.aliasPaths = aliasPaths;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getPathEn() {
        return pathEn;
    }

    /**
     * Další jména, pod kterými je evidence dostupná jako podřízená evidence (vazba). První z nich je
     * jméno vazby bez vlastního jména; evidence bez aliasů vrací jen svou cestu, takže pole nikdy
     * není prázdné. Vrací kopii.
     */
    public String[] getAliasPaths() {
        // Cloning keeps callers from altering the shared array; e.g. CENIK yields {"ceniky"}, and
        // ADRESAR, with no aliases, yields a fresh {"adresar"}.
        return aliasPaths.length > 0 ? aliasPaths.clone() : new String[] {path};
    }

    /**
     * Zda cesta z URL označuje tuto evidenci: shoda s cestou, anglickou cestou nebo aliasem.
     */
    public boolean matchesPath(String evidencePath) {
        // Exact, case-sensitive comparison: for CENOVA_UROVEN, "price-level", "cenova-uroven" and
        // "cenHladiny" match, while "cenhladiny" or "CENOVA_UROVEN" do not; a null argument
        // matches nothing.
        return path.equals(evidencePath) || pathEn.equals(evidencePath)
                || Arrays.asList(aliasPaths).contains(evidencePath);
    }
}
