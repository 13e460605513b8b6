/*
 * Builds a Peppol BIS Billing 3.0 UBL Invoice as an XML string from one issued invoice and its
 * items, and checks whether some output text opens with a UBL Invoice or CreditNote root.
 * ublDokladu first rejects unsuitable input by throwing OdmitnutiException with one of the Posudek
 * constants. It then writes, in order, the header, both parties, optional payment means, VAT
 * totals grouped by rate, monetary totals and one InvoiceLine per item. All writing goes through
 * the private Ubl writer, which owns one DOM document and the currency stamped on every amount.
 * Its root() must come first and toXml() last.
 */
package cz.talretro.service.dok.impl;

import cz.talretro.api.EvidenceType;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.PolFak;
import cz.talretro.vo.nast.Nastaveni;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Export vydane faktury do formatu Peppol BIS Billing 3.0 (UBL 2.1 Invoice) a posouzeni, zda
 * vystup je dokument UBL.
 */
public final class PeppolExport {

    /**
     * Namespace URIs for the root and for the cac/cbc prefixes. The Invoice and CreditNote URIs
     * are also what posudekHlavicky looks for in the root start tag.
     */
    private static final String NS_INVOICE = "urn:oasis:names:specification:ubl:schema:xsd:Invoice-2";
    private static final String NS_CREDIT_NOTE = "urn:oasis:names:specification:ubl:schema:xsd:CreditNote-2";
    private static final String NS_CAC = "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2";
    private static final String NS_CBC = "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2";
    /**
     * Written as the first two cbc children of every generated invoice.
     */
    private static final String CUSTOMIZATION = "urn:cen.eu:en16931:2017#compliant#urn:fdc:peppol.eu:2017:poacc:billing:3.0";
    private static final String PROFILE = "urn:fdc:peppol.eu:2017:poacc:billing:01:1.0";

    /** Korenovy prvek UBL faktury nebo dobropisu na zacatku vystupu (po deklaraci a komentarich). */
    private static final Pattern KOREN = Pattern.compile("^(?:\\uFEFF)?\\s*(?:<\\?xml[^>]*\\?>\\s*)?(?:<!--.*?-->\\s*)*"
            + "<(?:[A-Za-z_][\\w.-]*:)?(Invoice|CreditNote)\\b([^>]*)", Pattern.DOTALL);

    /**
     * The positive verdict has no message key or text; only jeUbl() is true.
     */
    public static final Posudek UBL = new Posudek(true, null, null);
    /**
     * Each rejection pairs a message key with fallback text; OdmitnutiException uses that text as
     * its exception message.
     */
    public static final Posudek ZADNY_DOKLAD = new Posudek(false, "peppolZadnyDoklad",
            "Pro export ve formátu Peppol nebyl vybrán žádný doklad.");
    public static final Posudek VICE_DOKLADU = new Posudek(false, "peppolViceDokladu",
            "Ve formátu Peppol lze exportovat jen jeden doklad.");
    public static final Posudek NEPODPOROVANY_DOKLAD = new Posudek(false, "peppolNepodporovanyDoklad",
            "Doklad nelze exportovat ve formátu Peppol: musí to být uložená faktura, která není stornovaná.");
    public static final Posudek DOKLAD_BEZ_POLOZEK = new Posudek(false, "peppolDokladBezPolozek",
            "Doklad bez položek nelze exportovat ve formátu Peppol.");
    public static final Posudek NENI_UBL = new Posudek(false, "peppolNeniUbl",
            "Výstup není dokument UBL ve formátu Peppol.");

    private PeppolExport() {
    }

    /**
     * @return evidenci lze exportovat ve formatu Peppol (faktury vydane)
     */
    public static boolean jePodporovana(EvidenceType evidenceType) {
        return evidenceType == EvidenceType.FAKTURA_OUT;
    }

    /**
     * @param zacatek zacatek vystupu
     * @return {@link #UBL}, kdyz vystup zacina fakturou nebo dobropisem UBL; jinak {@link #NENI_UBL}
     */
    public static Posudek posudekHlavicky(String zacatek, EvidenceType evidenceType) {
        // Without MULTILINE, the ^ anchor ties find() to the input start, so the root must come
        // before any other element. Group 2 is the rest of the start tag up to the first '>', so
        // the namespace must be declared on the root itself. A bare "<Invoice>" therefore gives
        // NENI_UBL.
        Matcher m = KOREN.matcher(zacatek);
        if (m.find() && (m.group(2).contains(NS_INVOICE) || m.group(2).contains(NS_CREDIT_NOTE))) {
            return UBL;
        }
        return NENI_UBL;
    }

    /**
     * @return faktura jako dokument UBL (Peppol BIS Billing 3.0)
     * @throws OdmitnutiException kdyz doklad nelze ve formatu Peppol vydat
     */
    public static String ublDokladu(WSValueObjectBL<?> voBL, WSValueObject vo, EvidenceType evidenceType,
            String evidenceName) throws WSBusinessException, OdmitnutiException {
        // Rejects anything that is not a DoklFak handled by DoklFakBLImpl, and any invoice
        // IsDocHelper does not accept, before any XML is built.
        if (!(vo instanceof DoklFak) || !(voBL instanceof DoklFakBLImpl) || !IsDocHelper.isDoklIsdocable((DoklFak) vo)) {
            throw new OdmitnutiException(NEPODPOROVANY_DOKLAD);
        }
        DoklFak dokl = (DoklFak) vo;
        // An invoice with no items is refused here, so the totals and lines below always have at
        // least one item.
        List<PolFak> polozky = IsDocHelper.polozky((DoklFakBLImpl) voBL, dokl);
        if (polozky.isEmpty()) {
            throw new OdmitnutiException(DOKLAD_BEZ_POLOZEK);
        }
        Nastaveni nastaveni = ((UctoProject) voBL.getProject()).getNastaveni();
        // Uses the document's currency code, falling back to the domestic currency of the current
        // legislation country.
        String mena = dokl.getMena() != null ? dokl.getMena().getKod()
                : DoklIntBLImpl.tuzemskaMena(voBL.getCurrentLegislationCountryCode());
        boolean tuzemska = mena.equals(DoklIntBLImpl.tuzemskaMena(voBL.getCurrentLegislationCountryCode()));
        // A rate of 1 for domestic currency or a zero rate keeps the divisions below safe.
        // Otherwise item sums are divided by the per-unit rate; for example, 2500 at a rate of 25
        // is written as 100.00.
        double kurz = tuzemska || dokl.getKurzZaJednotku() == 0 ? 1 : dokl.getKurzZaJednotku();

        // The writer carries the currency so that every amount gets the same currencyID. The root
        // must exist before any child is added.
        Ubl x = new Ubl(mena);
        Element inv = x.root();
        x.cbc(inv, "CustomizationID", CUSTOMIZATION);
        x.cbc(inv, "ProfileID", PROFILE);
        x.cbc(inv, "ID", dokl.getKod());
        // date() turns a missing issue date into an empty element rather than failing.
        x.cbc(inv, "IssueDate", date(dokl.getDatVyst()));
        if (dokl.getDatSplat() != null) {
            x.cbc(inv, "DueDate", date(dokl.getDatSplat()));
        }
        // Always 380, the UNCL1001 commercial invoice code; the root is always Invoice, so no
        // credit note is produced here.
        x.cbc(inv, "InvoiceTypeCode", "380");
        x.cbc(inv, "DocumentCurrencyCode", mena);
        // "CZ" is used when no legislation country is set. The customer falls back to this country
        // when it has no state of its own.
        String zeme = voBL.getCurrentLegislationCountryCode() != null ? voBL.getCurrentLegislationCountryCode() : "CZ";
        // Supplier data comes from the company settings, not from the document.
        x.party(x.cac(inv, "AccountingSupplierParty"), nastaveni.getNazFirmy(), nastaveni.getIc(), zeme);
        Adresar odberatel = dokl.getFirma();
        // A missing customer still produces a party, with an empty name and no CompanyID.
        x.party(x.cac(inv, "AccountingCustomerParty"), odberatel != null ? odberatel.getNazev() : "",
                odberatel != null ? odberatel.getIc() : null,
                odberatel != null && odberatel.getStat() != null ? odberatel.getStat().getKod() : zeme);
        // PaymentMeans (code 30, credit transfer) is written only when an IBAN exists. Spaces are
        // stripped from the IBAN.
        if (dokl.getIban() != null) {
            Element means = x.cac(inv, "PaymentMeans");
            x.cbc(means, "PaymentMeansCode", "30");
            if (dokl.getVarSym() != null) {
                x.cbc(means, "PaymentID", dokl.getVarSym());
            }
            x.cbc(x.cac(means, "PayeeFinancialAccount"), "ID", dokl.getIban().replace(" ", ""));
        }

        // The rate is stripped of trailing zeros, so 21 and 21.0 share one entry. The TreeMap puts
        // subtotals in ascending rate order. Index 0 holds the base and index 1 the VAT.
        Map<BigDecimal, double[]> sazby = new TreeMap<>();
        double zaklad = 0;
        double dph = 0;
        // Sums stay unrounded doubles and are rounded only when written, so separately rounded
        // subtotals can differ by a cent from the overall TaxAmount.
        for (PolFak pol : polozky) {
            double[] s = sazby.computeIfAbsent(BigDecimal.valueOf(pol.getSzbDph()).stripTrailingZeros(), k -> new double[2]);
            s[0] += pol.getSumZkl() / kurz;
            s[1] += pol.getSumDph() / kurz;
            zaklad += pol.getSumZkl() / kurz;
            dph += pol.getSumDph() / kurz;
        }
        Element taxTotal = x.cac(inv, "TaxTotal");
        x.amount(taxTotal, "TaxAmount", dph);
        for (Map.Entry<BigDecimal, double[]> s : sazby.entrySet()) {
            Element sub = x.cac(taxTotal, "TaxSubtotal");
            x.amount(sub, "TaxableAmount", s.getValue()[0]);
            x.amount(sub, "TaxAmount", s.getValue()[1]);
            x.taxCategory(sub, "TaxCategory", s.getKey());
        }
        // Document totals come from the domestic fields or from the currency fields. Unlike item
        // sums, they are not divided by the rate.
        double celkem = tuzemska ? dokl.getSumCelkem() : dokl.getSumCelkemMen();
        double kUhrade = tuzemska ? dokl.getJuhSum() : dokl.getJuhSumMen();
        Element total = x.cac(inv, "LegalMonetaryTotal");
        x.amount(total, "LineExtensionAmount", zaklad);
        x.amount(total, "TaxExclusiveAmount", zaklad);
        x.amount(total, "TaxInclusiveAmount", zaklad + dph);
        // Prepaid is the total minus what is still due; for example, a total of 1210 with 210 due
        // gives 1000.00.
        x.amount(total, "PrepaidAmount", celkem - kUhrade);
        // Rounding is the document total minus the computed base plus VAT; for example, 1210.40
        // against 1210.00 gives 0.40.
        x.amount(total, "PayableRoundingAmount", celkem - zaklad - dph);
        x.amount(total, "PayableAmount", kUhrade);

        // Line IDs run 1, 2, … in the order of the items.
        int cislo = 0;
        for (PolFak pol : polozky) {
            Element line = x.cac(inv, "InvoiceLine");
            x.cbc(line, "ID", String.valueOf(++cislo));
            // A zero quantity is written as 1 and used as the divisor, so the price then equals
            // the line amount. The unit code is fixed at C62.
            double mnoz = pol.getMnozMj() == 0 ? 1 : pol.getMnozMj();
            x.cbc(line, "InvoicedQuantity", amount(mnoz)).setAttribute("unitCode", "C62");
            x.amount(line, "LineExtensionAmount", pol.getSumZkl() / kurz);
            Element item = x.cac(line, "Item");
            // An item without a name is named by its line number.
            x.cbc(item, "Name", pol.getNazev() != null ? pol.getNazev() : String.valueOf(cislo));
            x.taxCategory(item, "ClassifiedTaxCategory", BigDecimal.valueOf(pol.getSzbDph()).stripTrailingZeros());
            // Unit price is the line base divided by the rate and by quantity; for example, 1000
            // over 4 units gives 250.00.
            x.amount(x.cac(line, "Price"), "PriceAmount", pol.getSumZkl() / kurz / mnoz);
        }
        return x.toXml();
    }

    private static String date(java.util.Calendar c) {
        // %1$ reuses the single Calendar argument for year, month and day, giving yyyy-mm-dd.
        return c == null ? "" : String.format("%1$tY-%1$tm-%1$td", c);
    }

    private static String amount(double value) {
        // BigDecimal.valueOf uses the shortest decimal string of the double, so 2.675 rounds
        // HALF_UP to "2.68" instead of following binary drift.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Zapis dokumentu UBL.
     */
    private static final class Ubl {

        /**
         * One document per writer; every element is created from it and appended under the root.
         */
        private final Document doc;
        private final String mena;

        /**
         * A parser configuration failure is rethrown as WSBusinessException, so callers see only
         * the business exception.
         */
        Ubl(String mena) throws WSBusinessException {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                this.doc = factory.newDocumentBuilder().newDocument();
            } catch (ParserConfigurationException e) {
                throw new WSBusinessException("Dokument UBL nelze vytvorit", e);
            }
            this.mena = mena;
        }

        Element root() {
            // The root is unprefixed in the Invoice namespace. The cac and cbc prefixes are
            // declared once on it for all children.
            Element e = doc.createElementNS(NS_INVOICE, "Invoice");
            e.setAttribute("xmlns:cac", NS_CAC);
            e.setAttribute("xmlns:cbc", NS_CBC);
            // A DOM document accepts only one document element, so root() may be called only once.
            doc.appendChild(e);
            return e;
        }

        Element cac(Element parent, String name) {
            Element e = doc.createElementNS(NS_CAC, "cac:" + name);
            parent.appendChild(e);
            return e;
        }

        Element cbc(Element parent, String name, String text) {
            Element e = doc.createElementNS(NS_CBC, "cbc:" + name);
            // A null text becomes an empty element instead of a missing one.
            e.setTextContent(text == null ? "" : text);
            parent.appendChild(e);
            return e;
        }

        void amount(Element parent, String name, double value) {
            // Formats through the outer two-decimal amount() and tags the result with this
            // writer's currency.
            cbc(parent, name, PeppolExport.amount(value)).setAttribute("currencyID", mena);
        }

        /**
         * Kategorie DPH: S pro nenulovou sazbu, Z pro nulovou.
         */
        void taxCategory(Element parent, String name, BigDecimal sazba) {
            Element cat = cac(parent, name);
            cbc(cat, "ID", sazba.signum() == 0 ? "Z" : "S");
            // toPlainString prints a stripped rate such as 2E+1 as "20".
            cbc(cat, "Percent", sazba.toPlainString());
            cbc(cac(cat, "TaxScheme"), "ID", "VAT");
        }

        void party(Element parent, String nazev, String ic, String zeme) {
            // The same name fills PartyName and RegistrationName. The address carries only the
            // country, and CompanyID is written only when an IC exists.
            Element party = cac(parent, "Party");
            cbc(cac(party, "PartyName"), "Name", nazev);
            Element postal = cac(party, "PostalAddress");
            cbc(cac(postal, "Country"), "IdentificationCode", zeme);
            Element legal = cac(party, "PartyLegalEntity");
            cbc(legal, "RegistrationName", nazev);
            if (ic != null) {
                cbc(legal, "CompanyID", ic);
            }
        }

        String toXml() throws WSBusinessException {
            try {
                // Serializes with an identity transformer to a StringWriter; UTF-8 is only
                // declared in the XML header of the returned string.
                Transformer t = TransformerFactory.newInstance().newTransformer();
                t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                t.setOutputProperty(OutputKeys.INDENT, "yes");
                StringWriter out = new StringWriter();
                t.transform(new DOMSource(doc), new StreamResult(out));
                return out.toString();
            } catch (TransformerException e) {
                throw new WSBusinessException("Dokument UBL nelze zapsat", e);
            }
        }
    }

    /**
     * Posudek vystupu nebo dokladu: je to UBL, nebo duvod odmitnuti (klic zpravy a vychozi text).
     */
    public static final class Posudek {

        private final boolean ubl;
        private final String messageKey;
        private final String fallback;

        /**
         * Private, so the shown instances are exactly the constants of PeppolExport.
         */
        private Posudek(boolean ubl, String messageKey, String fallback) {
            this.ubl = ubl;
            this.messageKey = messageKey;
            this.fallback = fallback;
        }

        public boolean jeUbl() {
            return ubl;
        }

        public String getMessageKey() {
            return messageKey;
        }

        public String getFallback() {
            return fallback;
        }
    }

    /**
     * Doklad nelze ve formatu Peppol vydat.
     */
    public static final class OdmitnutiException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * Transient, so after Java deserialization this field is null.
         */
        private final transient Posudek posudek;

        public OdmitnutiException(Posudek posudek) {
            // The exception message is the verdict's fallback text.
            super(posudek.getFallback());
            this.posudek = posudek;
        }

        public Posudek getPosudek() {
            return posudek;
        }
    }
}
