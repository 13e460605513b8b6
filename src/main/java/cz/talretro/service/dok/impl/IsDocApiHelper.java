/*
 * Imports an ISDOC or ISDOCX invoice into the received or issued invoices evidence. readIsDoc must
 * run first: it parses the file and keeps the root Invoice element, which getTypDokladuK and
 * importIsdoc then read. importIsdoc finds the counterparty by company ID in the address book and
 * optionally rejects duplicates. It fills the invoice header with amounts converted by the
 * exchange rate, then saves the invoice, its number series and its lines inside one business task.
 * Expected problems such as an unknown company or a duplicate come back as a failed result rather
 * than an exception.
 */
package cz.talretro.service.dok.impl;

import cz.talretro.api.DataType;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportResultMessage;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.util.WSXMLUncorrectException;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.PolDokl;
import cz.talretro.vo.dok.PolFak;
import cz.talretro.vo.dok.Rada;
import cz.talretro.vo.dok.TypDokl;
import cz.talretro.vo.ucto.Mena;
import cz.talretro.vo.ucto.TypUcOp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Import faktury ve formatu ISDOC nebo ISDOCX do evidence faktur prijatych, prip. vydanych:
 * precte soubor, zkontroluje typ dokladu a zalozi fakturu s polozkami. Strana faktury, ktera neni
 * ucetni firmou (u prijate dodavatel, u vydane odberatel), se hleda v adresari podle IC.
 */
public class IsDocApiHelper {

    private static final Logger LOG = LoggerFactory.getLogger(IsDocApiHelper.class);

    /**
     * Form ids passed to getVoBL to reach the address book, currency and document series logic.
     */
    private static final int FORM_ADRESAR = 4002;
    private static final int FORM_MENA = 20005;
    private static final int FORM_RADA = 30007;
    private static final String CZK = "CZK";

    private final DoklFakBLImpl doklFakBL;
    private final boolean importFavEvidence;
    /**
     * Root element of the parsed invoice; it stays null until readIsDoc succeeds.
     */
    private Element invoice;

    /**
     * @param importFavEvidence import do evidence vydanych faktur (jinak prijatych)
     */
    public IsDocApiHelper(DoklFakBLImpl doklFakBL, boolean importFavEvidence) {
        this.doklFakBL = doklFakBL;
        this.importFavEvidence = importFavEvidence;
    }

    /**
     * @return chybova zprava, kdyz typ dokladu nepatri do modulu evidence; jinak {@code null}
     */
    public String validateTypDokl(TypDokl typDokl) {
        String modul = doklFakBL.getModulKey();
        // A null module key accepts a document type of any module.
        if (modul != null && !modul.equals(typDokl.getModul())) {
            return doklFakBL.getMessage("typDoklJinehoModulu", "Typ dokladu %p nepatří do modulu %p.",
                    typDokl.getKod(), modul);
        }
        return null;
    }

    /**
     * Precte fakturu ISDOC; z ISDOCX hlavni dokument podle manifestu, bez manifestu prvni soubor
     * {@code .isdoc}.
     */
    public void readIsDoc(InputStream is, DataType dataType, String fileName) throws WSXMLUncorrectException, IOException {
        // ISDOCX is detected either by the declared data type or by a case-insensitive ".isdocx"
        // file extension.
        boolean isdocx = dataType == DataType.isdocx || fileName != null && fileName.toLowerCase().endsWith(".isdocx");
        byte[] xml = isdocx ? mainDocument(is) : is.readAllBytes();
        Document doc = parse(xml);
        invoice = doc.getDocumentElement();
        // The root is compared by local name, so any namespace prefix is accepted.
        if (!"Invoice".equals(invoice.getLocalName())) {
            throw new WSXMLUncorrectException("Soubor " + fileName + " není faktura ISDOC.");
        }
        LOG.debug("ISDOC {} verze {}", fileName, invoice.getAttribute("version"));
    }

    private static byte[] mainDocument(InputStream is) throws IOException, WSXMLUncorrectException {
        String main = null;
        byte[] firstIsdoc = null;
        List<Object[]> entries = new ArrayList<>();
        // Every entry is buffered before the lookup, because the manifest may come after the
        // document it names.
        try (ZipInputStream zip = new ZipInputStream(is)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                byte[] data = zip.readAllBytes();
                if ("manifest.xml".equalsIgnoreCase(entry.getName())) {
                    Element md = first(parse(data).getDocumentElement(), "maindocument");
                    main = md != null ? md.getAttribute("filename") : null;
                } else if (firstIsdoc == null && entry.getName().toLowerCase().endsWith(".isdoc")) {
                    firstIsdoc = data;
                }
                entries.add(new Object[] {entry.getName(), data});
            }
        }
        for (Object[] entry : entries) {
            // Entry names are matched exactly against the manifest's file name. If the manifest is
            // absent or names a missing entry, the first ".isdoc" entry is used instead.
            if (entry[0].equals(main)) {
                return (byte[]) entry[1];
            }
        }
        if (firstIsdoc == null) {
            throw new WSXMLUncorrectException("ISDOCX neobsahuje fakturu ISDOC.");
        }
        return firstIsdoc;
    }

    private static Document parse(byte[] xml) throws WSXMLUncorrectException, IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required, because element lookups compare getLocalName, which
            // is null for elements parsed without namespaces.
            factory.setNamespaceAware(true);
            // Any DOCTYPE declaration makes parsing fail, and that failure is reported as invalid
            // XML.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (SAXException | ParserConfigurationException e) {
            throw new WSXMLUncorrectException("Neplatné XML: " + e.getMessage(), e);
        }
    }

    /**
     * @return druh dokladu podle prvku {@code DocumentType} nactene faktury
     */
    public String getTypDokladuK() {
        // A missing DocumentType element yields an empty string, which falls to the default
        // invoice key.
        switch (text(invoice, "DocumentType")) {
            case "2":
            case "6":
                return "typDokladu.dobropis";
            case "4":
                return "typDokladu.zalohFaktura";
            case "5":
                return "typDokladu.zdd";
            default:
                return "typDokladu.faktura";
        }
    }

    /**
     * Zalozi nactenou fakturu s polozkami.
     *
     * @param typUcOp predpis zauctovani; {@code null} = bez predpisu
     * @param odpocitatZalohy zbyva uhradit castka k uhrade faktury, tj. po odpoctu zaplacenych
     *            zaloh; jinak castka celkem
     * @param checkDuplicate faktura se stejnym cislem od stejne firmy se podruhe nezalozi
     */
    public IsdocImportResult importIsdoc(TypDokl typDokl, TypUcOp typUcOp, boolean odpocitatZalohy,
            boolean checkDuplicate) throws WSBusinessException {
        ImportResult result = new ImportResult();
        result.setFormId(doklFakBL.getFormInfo().getId());
        // The counterparty is the customer for issued invoices and the supplier for received ones.
        Element strana = first(invoice, importFavEvidence ? "AccountingCustomerParty" : "AccountingSupplierParty");
        String ic = strana == null ? "" : text(strana, "PartyIdentification", "ID");
        @SuppressWarnings("unchecked")
        WSValueObjectBL<Adresar> adresarBL = (WSValueObjectBL<Adresar>) doklFakBL.getVoBL(FORM_ADRESAR);
        // An empty company ID skips the lookup; both an empty and an unknown ID produce the "not
        // in address book" failure.
        Adresar firma = ic.isEmpty() ? null : adresarBL.findFirstTO(WSFilters.eq("ic", ic));
        if (firma == null) {
            return fail(result, doklFakBL.getMessage("firmaIcNenalezena", "Firma s IČ '%p' není v adresáři.", ic));
        }
        String cislo = text(invoice, "ID");
        // Duplicates are matched on the company together with the document code for issued
        // invoices, or with the supplier's own number for received ones.
        if (checkDuplicate && doklFakBL.findFirstTO(WSFilters.and(WSFilters.eq("firma", firma),
                WSFilters.eq(importFavEvidence ? "kod" : "cisDosle", cislo))) != null) {
            return fail(result, doklFakBL.getMessage("isdocDuplicita", "Doklad %p firmy %p už je v evidenci.",
                    cislo, firma.getKod()));
        }
        String menaKod = text(invoice, "ForeignCurrencyCode");
        // A missing currency code or CZK is domestic, and the CZK currency record is used.
        boolean tuzemska = menaKod.isEmpty() || CZK.equals(menaKod);
        Mena mena = (Mena) doklFakBL.getVoBL(FORM_MENA).findByCode(tuzemska ? CZK : menaKod);
        Element total = first(invoice, "LegalMonetaryTotal");
        double celkem = number(total, "TaxInclusiveAmount");
        double kUhrade = odpocitatZalohy ? number(total, "PayableAmount") : celkem;
        // A foreign invoice without a CurrRate gets rate 0, because number() returns 0 for missing
        // elements.
        double kurz = tuzemska ? 1 : number(invoice, "CurrRate");
        Element means = first(invoice, "PaymentMeans");
        Element payment = means == null ? null : first(means, "Payment");
        Element details = payment == null ? null : first(payment, "Details");

        DoklFak dokl = doklFakBL.newVoInstance();
        WSValueObjectBLImpl<DoklFak>.VoAccessor d = doklFakBL.new VoAccessor();
        String typPohybu = importFavEvidence ? "typPohybu.prijem" : "typPohybu.vydej";
        d.setValue(dokl, "modul", doklFakBL.getModulKey());
        d.setValue(dokl, "typDokl", typDokl);
        d.setValue(dokl, "typPohybuK", typPohybu);
        d.setValue(dokl, "typUcOp", typUcOp);
        d.setValue(dokl, "firma", firma);
        d.setValue(dokl, "mena", mena);
        d.setValue(dokl, "datVyst", date(text(invoice, "IssueDate")));
        d.setValue(dokl, "cisDosle", importFavEvidence ? null : cislo);
        d.setValue(dokl, "kurz", kurz);
        // Home-currency fields are the document amounts multiplied by the rate; the
        // foreign-currency fields stay 0 for domestic invoices. For example, 1000 EUR at rate 25
        // gives sumCelkem 25000 and sumCelkemMen 1000.
        d.setValue(dokl, "sumCelkem", celkem * kurz);
        d.setValue(dokl, "sumCelkemMen", tuzemska ? 0d : celkem);
        d.setValue(dokl, "juhSum", kUhrade * kurz);
        d.setValue(dokl, "juhSumMen", tuzemska ? 0d : kUhrade);
        // Due date, variable symbol and IBAN are set only when PaymentMeans/Payment/Details
        // exists; empty texts become null.
        if (details != null) {
            d.setValue(dokl, "datSplat", date(text(details, "PaymentDueDate")));
            d.setValue(dokl, "varSym", emptyToNull(text(details, "VariableSymbol")));
            d.setValue(dokl, "iban", emptyToNull(text(details, "IBAN")));
        }
        return doklFakBL.doBusinessTask(() -> {
            // An issued invoice keeps its own number when it has one; otherwise the next series
            // number is assigned. This happens inside the same task that saves the invoice and its
            // lines.
            d.setValue(dokl, "kod", importFavEvidence && !cislo.isEmpty() ? cislo : pridelKod(typDokl, typPohybu));
            // The invoice is saved before its lines, which reference it.
            doklFakBL.update(dokl);
            ulozPolozky(dokl, kurz);
            result.setId(dokl.getId());
            result.setKod(dokl.getKod());
            return new IsdocImportResult(true, result);
        });
    }

    private void ulozPolozky(DoklFak dokl, double kurz) throws WSBusinessException {
        int formId = DokladBLImpl.findFormId(PolFak.class.getName(), doklFakBL.getModulKey(), doklFakBL.getFormInfo().getId());
        Element lines = first(invoice, "InvoiceLines");
        // The value -1 means no item form exists for this module, so the invoice is saved without
        // lines.
        if (formId == -1 || lines == null) {
            return;
        }
        PolDoklBLImpl<PolDokl> polBL = (PolDoklBLImpl<PolDokl>) doklFakBL.getVoBL(formId);
        WSValueObjectBLImpl<PolDokl>.VoAccessor p = polBL.new VoAccessor();
        int cisRad = 0;
        for (Node n = lines.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only direct InvoiceLine child elements count; text nodes and other elements are
            // skipped.
            if (!(n instanceof Element) || !"InvoiceLine".equals(n.getLocalName())) {
                continue;
            }
            Element line = (Element) n;
            PolDokl pol = polBL.newVoInstance();
            // Line amounts are converted by the header rate, and the total is base plus VAT. For
            // example, 100 base and 21 VAT at rate 25 give 2500, 525 and 3025.
            double zaklad = number(line, "LineExtensionAmount") * kurz;
            double dph = number(line, "LineExtensionTaxAmount") * kurz;
            p.setValue(pol, "doklFak", dokl);
            p.setValue(pol, "modul", doklFakBL.getModulKey());
            // Line numbers start at 1 and follow the document order.
            p.setValue(pol, "cisRad", ++cisRad);
            p.setValue(pol, "nazev", emptyToNull(text(line, "Item", "Description")));
            p.setValue(pol, "mnozMj", number(line, "InvoicedQuantity"));
            p.setValue(pol, "szbDph", number(line, "ClassifiedTaxCategory", "Percent"));
            p.setValue(pol, "sumZkl", zaklad);
            p.setValue(pol, "sumDph", dph);
            p.setValue(pol, "sumCelkem", zaklad + dph);
            polBL.update(pol);
        }
    }

    /**
     * Pridelene dalsi cislo dokladove rady typu dokladu pro smer pohybu.
     */
    private String pridelKod(TypDokl typDokl, String typPohybu) throws WSBusinessException {
        // The series is chosen by movement direction: the receipt series for receipts, the issue
        // series otherwise.
        Rada rada = "typPohybu.prijem".equals(typPohybu) ? typDokl.getRadaPrijem() : typDokl.getRadaVydej();
        if (rada == null) {
            throw new WSBusinessException(doklFakBL.getMessage("typDoklBezRady", "Typ dokladu %p nemá dokladovou řadu.",
                    typDokl.getKod()));
        }
        // The counter is incremented and saved before use. For example, prefix "P" with counter 41
        // yields "P42"; a null prefix yields just "42".
        rada.setCisAkt(rada.getCisAkt() + 1);
        @SuppressWarnings("unchecked")
        WSValueObjectBL<Rada> radaBL = (WSValueObjectBL<Rada>) doklFakBL.getVoBL(FORM_RADA);
        radaBL.update(rada);
        return (rada.getPrefix() == null ? "" : rada.getPrefix()) + rada.getCisAkt();
    }

    private static IsdocImportResult fail(ImportResult result, String message) {
        result.getErrors().add(new ImportResultMessage(message));
        return new IsdocImportResult(false, result);
    }

    private static Element first(Element parent, String localName) {
        // Only direct children are searched, not deeper descendants.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * @return text prvku na ceste od rodice; prazdny, kdyz prvek neni
     */
    private static String text(Element parent, String... path) {
        Element e = parent;
        // Each path step descends one child level. A missing element at any step gives an empty
        // string, so callers do not need null checks.
        for (String name : path) {
            e = e == null ? null : first(e, name);
        }
        return e == null ? "" : e.getTextContent().trim();
    }

    private static double number(Element parent, String... path) {
        // A null parent or a missing element reads as 0. Text that is present but not numeric
        // throws NumberFormatException.
        String text = parent == null ? "" : text(parent, path);
        return text.isEmpty() ? 0 : Double.parseDouble(text);
    }

    private static Calendar date(String text) {
        if (text.isEmpty()) {
            return null;
        }
        // The text is read as year, month and day at fixed positions 0–4, 5–7 and 8–10. clear()
        // resets the time fields to midnight in the default time zone, and the month is shifted to
        // Calendar's zero-based months.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Integer.parseInt(text.substring(0, 4)), Integer.parseInt(text.substring(5, 7)) - 1,
                Integer.parseInt(text.substring(8, 10)));
        return c;
    }

    private static String emptyToNull(String s) {
        return s.isEmpty() ? null : s;
    }

    /**
     * Vysledek importu faktury ISDOC.
     */
    public static final class IsdocImportResult {

        private final boolean success;
        private final ImportResult importResult;

        /**
         * Both success and failure carry the same ImportResult; failures add their message to its
         * error list.
         */
        IsdocImportResult(boolean success, ImportResult importResult) {
            this.success = success;
            this.importResult = importResult;
        }

        public boolean isSuccess() {
            return success;
        }

        public ImportResult getImportResult() {
            return importResult;
        }

        /**
         * @return id zalozene faktury; {@code null}, kdyz import neuspel
         */
        public Integer getId() {
            return importResult.getId();
        }
    }
}
