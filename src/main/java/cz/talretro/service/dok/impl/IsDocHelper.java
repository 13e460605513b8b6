/*
 * Reads a stored invoice and its items and builds an ISDOC invoice XML as a DOM, which it writes
 * as plain XML or as a zip with a manifest, signed when the certificate helper can sign.
 * createIsDoc takes company settings from the project and loads the items through polozky. It then
 * fills the header, both parties, the lines, per-rate VAT subtotals, totals and payment details
 * through the inner Isdoc writer, which puts every element into the namespace of the chosen
 * version. serialize turns any DOM into indented UTF-8. writeSigned routes the invoice through the
 * signer when it can sign. generateIsdoc joins these steps through a temp file that it deletes
 * afterwards, while getIsdoc returns unsigned bytes for a report attachment.
 */
package cz.talretro.service.dok.impl;

import cz.talretro.api.DataType;
import cz.talretro.api.FileResult;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.reports.PdfSigner;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.w.impl.CertificateHelper;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.Doklad;
import cz.talretro.vo.dok.PolFak;
import cz.talretro.vo.nast.Nastaveni;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Elektronicka faktura ve formatu ISDOC (verze 6, pro odberatele, kteri jinou neprijimaji, verze
 * 5) a ISDOCX (zip s fakturou ISDOC a prilohami). Fakturu lze podepsat certifikatem firmy.
 */
public class IsDocHelper {

    private static final Logger LOG = LoggerFactory.getLogger(IsDocHelper.class);

    /**
     * Version 6 namespace; NS_5 replaces it when isIsdoc5 is true, and NS_MANIFEST is used only
     * for the manifest inside the zip.
     */
    private static final String NS_6 = "http://isdoc.cz/namespace/2013";
    private static final String NS_5 = "http://isdoc.cz/namespace/invoice";
    private static final String NS_MANIFEST = "http://isdoc.cz/namespace/2013/manifest";
    private static final String CZK = "CZK";

    /** Moduly, jejichz doklady jsou fakturami ve smyslu ISDOC. */
    private static final List<String> ISDOC_MODULY = List.of("FAV", "FAP");

    /**
     * Invoice business object; it supplies the project settings and the form lookup that polozky
     * needs to load items.
     */
    private final DoklFakBLImpl doklFakBL;

    public IsDocHelper(DoklFakBLImpl doklFakBL) {
        this.doklFakBL = doklFakBL;
    }

    /**
     * @return doklad lze vydat jako ISDOC: ulozena faktura vydana nebo prijata, ktera neni
     *         stornovana
     */
    public static boolean isDoklIsdocable(Doklad doklad) {
        // The instanceof test comes first, so the later cast cannot fail. Example: a saved, not
        // cancelled FAP invoice passes, while an unsaved one or any document of another module
        // gives false.
        return doklad instanceof DoklFak && doklad.isPersistent() && ISDOC_MODULY.contains(doklad.getModul())
                && !((DoklFak) doklad).isStorno();
    }

    /**
     * @return faktura se vydava ve verzi 5, protoze jeji odberatel jinou neprijima
     */
    public boolean isIsdoc5(DoklFak dokl) {
        // Only an issued invoice (FAV) has the address book firm as its customer. For a received
        // invoice the customer is the own company, so version 6 is always chosen.
        Adresar odberatel = "FAV".equals(dokl.getModul()) ? dokl.getFirma() : null;
        return odberatel != null && odberatel.isIsdoc5();
    }

    /**
     * @return jmeno souboru faktury bez pripony: slovo faktura v jazyce souboru a kod dokladu, ve
     *         kterem jsou znaky krome pismen a cislic nahrazeny podtrzitkem
     */
    public static String getNazevSouboru(DoklFak dokl, WSValueObjectBL<?> voBL, String langCode) {
        // Null, cs and sk give the Czech word; any other language code gives the English one.
        String slovo = langCode == null || "cs".equals(langCode) || "sk".equals(langCode) ? "Faktura" : "Invoice";
        StringBuilder kod = new StringBuilder();
        // The document id is used when there is no code. Example: code FV/15 becomes FV_15, giving
        // Faktura_FV_15.
        String k = dokl.getKod() != null ? dokl.getKod() : String.valueOf(dokl.getId());
        for (char c : k.toCharArray()) {
            kod.append(Character.isLetterOrDigit(c) ? c : '_');
        }
        return slovo + "_" + kod;
    }

    /**
     * ISDOC faktury pro prilohu tiskove sestavy (PDF, ktere pak podepisuje {@code signer}).
     *
     * @return obsah ISDOC; {@code null}, kdyz objekt neni fakturou, kterou lze vydat jako ISDOC
     */
    public static byte[] getIsdoc(WSValueObjectBL<?> voBL, WSValueObject vo, PdfSigner signer) throws WSBusinessException {
        // Any other business object, any other value object, or an invoice that fails
        // isDoklIsdocable yields null rather than an error, so callers can attach ISDOC only where
        // it applies.
        if (!(voBL instanceof DoklFakBLImpl) || !(vo instanceof DoklFak) || !isDoklIsdocable((DoklFak) vo)) {
            return null;
        }
        // The method is static, so a helper is built around the given business object to reach
        // createIsDoc and serialize.
        IsDocHelper helper = new IsDocHelper((DoklFakBLImpl) voBL);
        DoklFak dokl = (DoklFak) vo;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            helper.serialize(helper.createIsDoc(dokl, helper.isIsdoc5(dokl)), out);
            // Here the signer only appears in the log; the returned bytes are the serialized XML
            // as built.
            LOG.debug("ISDOC faktury {} pro sestavu (podpis PDF: {})", dokl.getKod(), signer != null);
            return out.toByteArray();
        } catch (TransformerException e) {
            throw new WSBusinessException("ISDOC faktury " + dokl.getKod() + " nelze vytvorit", e);
        }
    }

    /**
     * Soubor ISDOC nebo ISDOCX faktury, podepsany certifikatem, ktery podepisovat umi.
     */
    public FileResult generateIsdoc(DoklFak dokl, WSValueObjectBL<?> voBL, CertificateHelper certHelp, boolean isdocx,
            String langCode) throws WSBusinessException {
        // The version is decided once and passed both to createIsDoc and to the zip writer.
        boolean isdoc5 = isIsdoc5(dokl);
        DataType dataType = isdocx ? DataType.isdocx : DataType.isdoc;
        String nazev = getNazevSouboru(dokl, voBL, langCode) + (isdocx ? ".isdocx" : ".isdoc");
        File file = null;
        try {
            // With a null suffix the temp file gets the default .tmp suffix, so in the zip branch
            // the main entry is named faktura.isdoc rather than derived from the file name.
            file = File.createTempFile("isdoc", null);
            Document doc = createIsDoc(dokl, isdoc5);
            if (isdocx) {
                // An empty map gives a zip that holds only the invoice and the manifest.
                writeXml(doc, file, certHelp, new TreeMap<>(), isdoc5);
            } else {
                writeXml(doc, file, certHelp);
            }
            // The whole file is read into memory before the finally block deletes it.
            return new FileResult(nazev, dataType.getContentType(), Files.readAllBytes(file.toPath()));
        } catch (IOException | TransformerException e) {
            throw new WSBusinessException("ISDOC faktury " + dokl.getKod() + " nelze vytvorit", e);
        } finally {
            // If immediate deletion fails, the file is left to be removed when the JVM exits.
            if (file != null && !file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    /**
     * Zapise ISDOC do souboru; umi-li certifikat podepisovat, podepsany.
     */
    public void writeXml(Document doc, File file, CertificateHelper certHelp) throws IOException, TransformerException {
        // try-with-resources closes the file even when serializing or signing throws.
        try (OutputStream out = new FileOutputStream(file)) {
            writeSigned(doc, out, certHelp);
        }
    }

    /**
     * Zapise ISDOCX do souboru: zip s fakturou ISDOC (podepsanou, umi-li certifikat podepisovat),
     * prilohami a manifestem, ktery fakturu a prilohy jmenuje.
     */
    public void writeXml(Document doc, File file, CertificateHelper certHelp, Map<String, InputStream> prilohy,
            boolean isdoc5) throws IOException, TransformerException {
        // Example: a file named Faktura_1.isdocx gives the entry Faktura_1.isdoc (last character
        // cut); any other name gives faktura.isdoc.
        String hlavni = file.getName().endsWith(".isdocx")
                ? file.getName().substring(0, file.getName().length() - 1) : "faktura.isdoc";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // A zip stream has one open entry at a time, so the invoice entry is written and
            // closed before the next entry starts.
            zip.putNextEntry(new ZipEntry(hlavni));
            writeSigned(doc, zip, certHelp);
            zip.closeEntry();
            Document manifest = newDocument();
            Element root = manifest.createElementNS(NS_MANIFEST, "manifest");
            manifest.appendChild(root);
            Element main = manifest.createElementNS(NS_MANIFEST, "maindocument");
            main.setAttribute("filename", hlavni);
            root.appendChild(main);
            // A null map behaves like an empty one. Each attachment stream is copied into its
            // entry and listed in the manifest, but it is not closed here.
            if (prilohy != null) {
                for (Map.Entry<String, InputStream> priloha : prilohy.entrySet()) {
                    zip.putNextEntry(new ZipEntry(priloha.getKey()));
                    priloha.getValue().transferTo(zip);
                    zip.closeEntry();
                    Element supplementary = manifest.createElementNS(NS_MANIFEST, "supplementary");
                    supplementary.setAttribute("filename", priloha.getKey());
                    root.appendChild(supplementary);
                }
            }
            // The manifest is written last because it must list every attachment added above.
            zip.putNextEntry(new ZipEntry("manifest.xml"));
            serialize(manifest, zip);
            zip.closeEntry();
        }
        LOG.debug("ISDOCX {} (verze {})", file, isdoc5 ? 5 : 6);
    }

    private void writeSigned(Document doc, OutputStream out, CertificateHelper certHelp)
            throws IOException, TransformerException {
        // Without a helper, or with one that cannot sign, the XML goes straight to the target
        // stream.
        if (certHelp == null || !certHelp.canSign()) {
            serialize(doc, out);
            return;
        }
        // sign reads from an input stream, so the XML is first serialized into memory and handed
        // over as bytes.
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        serialize(doc, xml);
        certHelp.sign(new ByteArrayInputStream(xml.toByteArray()), out);
    }

    private void serialize(Document doc, OutputStream out) throws TransformerException {
        // A new transformer is made on each call; output is UTF-8 with indentation on.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
    }

    private static Document newDocument() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            // A configuration failure is wrapped in an unchecked exception so that callers need
            // not declare it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sestavi ISDOC faktury: hlavicka, dodavatel a odberatel (firma a nastaveni podle smeru
     * faktury), polozky, rekapitulace DPH podle sazeb, soucty a platebni udaje.
     */
    public Document createIsDoc(DoklFak dokl, boolean isdoc5) throws WSBusinessException {
        // Settings of the accounting company; the cast requires the business object's project to
        // be an UctoProject.
        Nastaveni nastaveni = ((UctoProject) doklFakBL.getProject()).getNastaveni();
        Document doc = newDocument();
        // All elements go through x so that they land in the namespace of the chosen version.
        Isdoc x = new Isdoc(doc, isdoc5 ? NS_5 : NS_6);
        Element invoice = x.root("Invoice");
        invoice.setAttribute("version", isdoc5 ? "5.2" : "6.0.2");
        // An invoice with no currency, or with CZK, counts as domestic: no foreign currency code
        // and a rate of 1.
        boolean tuzemska = dokl.getMena() == null || CZK.equals(dokl.getMena().getKod());
        x.add(invoice, "DocumentType", "1");
        x.add(invoice, "ID", dokl.getKod());
        // A name-based UUID built from the company UUID, a fixed path part and the document id, so
        // regenerating the same invoice gives the same upper-case UUID.
        x.add(invoice, "UUID", UUID.nameUUIDFromBytes((nastaveni.getUuidFirmy() + "/ddoklfak/" + dokl.getId())
                .getBytes(StandardCharsets.UTF_8)).toString().toUpperCase());
        x.add(invoice, "IssueDate", date(dokl.getDatVyst()));
        // VAT applies whenever getClenDph is not null.
        x.add(invoice, "VATApplicable", String.valueOf(dokl.getClenDph() != null));
        x.add(invoice, "ElectronicPossibilityAgreementReference", "");
        x.add(invoice, "LocalCurrencyCode", CZK);
        if (!tuzemska) {
            x.add(invoice, "ForeignCurrencyCode", dokl.getMena().getKod());
        }
        // Example: a rate of 25.30 per unit is written as 25.3, because stripTrailingZeros and
        // toPlainString drop the zero and avoid exponent notation.
        x.add(invoice, "CurrRate", tuzemska ? "1" : BigDecimal.valueOf(dokl.getKurzZaJednotku()).stripTrailingZeros().toPlainString());
        x.add(invoice, "RefCurrRate", "1");
        // For an issued invoice the own company is the supplier and the firm is the customer; for
        // a received one the roles swap. A null firm makes party use the settings.
        boolean vydana = "FAV".equals(dokl.getModul());
        x.party(x.add(invoice, "AccountingSupplierParty"), vydana ? null : dokl.getFirma(), nastaveni);
        x.party(x.add(invoice, "AccountingCustomerParty"), vydana ? dokl.getFirma() : null, nastaveni);

        Element lines = x.add(invoice, "InvoiceLines");
        // Key is the VAT rate without trailing zeros, so 21.0 and 21 share one entry; the TreeMap
        // keeps subtotals in ascending rate order. Each value holds the base at index 0 and the
        // VAT at index 1.
        Map<BigDecimal, double[]> sazby = new TreeMap<>();
        double zakladCelkem = 0;
        double dphCelkem = 0;
        // Lines are numbered from 1 in the sorted item order, not by the stored row number.
        int cislo = 0;
        for (PolFak pol : polozky(doklFakBL, dokl)) {
            Element line = x.add(lines, "InvoiceLine");
            x.add(line, "ID", String.valueOf(++cislo));
            Element mnozstvi = x.add(line, "InvoicedQuantity", amount(pol.getMnozMj()));
            mnozstvi.setAttribute("unitCode", "");
            x.add(line, "LineExtensionAmount", amount(pol.getSumZkl()));
            x.add(line, "LineExtensionAmountTaxInclusive", amount(pol.getSumZkl() + pol.getSumDph()));
            x.add(line, "LineExtensionTaxAmount", amount(pol.getSumDph()));
            // A zero quantity counts as 1, so the unit price equals the line total instead of
            // dividing by zero. Example: base 100, VAT 21 and quantity 4 give unit prices 25.00
            // and 30.25.
            double mnoz = pol.getMnozMj() == 0 ? 1 : pol.getMnozMj();
            x.add(line, "UnitPrice", amount(pol.getSumZkl() / mnoz));
            x.add(line, "UnitPriceTaxInclusive", amount((pol.getSumZkl() + pol.getSumDph()) / mnoz));
            Element kategorie = x.add(line, "ClassifiedTaxCategory");
            x.add(kategorie, "Percent", amount(pol.getSzbDph()));
            x.add(kategorie, "VATCalculationMethod", "0");
            x.add(x.add(line, "Item"), "Description", pol.getNazev() != null ? pol.getNazev() : "");
            double[] sazba = sazby.computeIfAbsent(BigDecimal.valueOf(pol.getSzbDph()).stripTrailingZeros(), k -> new double[2]);
            sazba[0] += pol.getSumZkl();
            sazba[1] += pol.getSumDph();
            zakladCelkem += pol.getSumZkl();
            dphCelkem += pol.getSumDph();
        }

        // Subtotals and totals are summed from the items, not taken from the document's stored
        // sums.
        Element taxTotal = x.add(invoice, "TaxTotal");
        for (Map.Entry<BigDecimal, double[]> sazba : sazby.entrySet()) {
            Element sub = x.add(taxTotal, "TaxSubTotal");
            double[] s = sazba.getValue();
            x.add(sub, "TaxableAmount", amount(s[0]));
            x.add(sub, "TaxAmount", amount(s[1]));
            x.add(sub, "TaxInclusiveAmount", amount(s[0] + s[1]));
            // Nothing is recorded as already claimed, so each difference amount equals the full
            // subtotal.
            x.add(sub, "AlreadyClaimedTaxableAmount", "0");
            x.add(sub, "AlreadyClaimedTaxAmount", "0");
            x.add(sub, "AlreadyClaimedTaxInclusiveAmount", "0");
            x.add(sub, "DifferenceTaxableAmount", amount(s[0]));
            x.add(sub, "DifferenceTaxAmount", amount(s[1]));
            x.add(sub, "DifferenceTaxInclusiveAmount", amount(s[0] + s[1]));
            x.add(x.add(sub, "TaxCategory"), "Percent", sazba.getKey().toPlainString());
        }
        x.add(taxTotal, "TaxAmount", amount(dphCelkem));

        Element total = x.add(invoice, "LegalMonetaryTotal");
        x.add(total, "TaxExclusiveAmount", amount(zakladCelkem));
        x.add(total, "TaxInclusiveAmount", amount(zakladCelkem + dphCelkem));
        x.add(total, "AlreadyClaimedTaxExclusiveAmount", "0");
        x.add(total, "AlreadyClaimedTaxInclusiveAmount", "0");
        x.add(total, "DifferenceTaxExclusiveAmount", amount(zakladCelkem));
        x.add(total, "DifferenceTaxInclusiveAmount", amount(zakladCelkem + dphCelkem));
        // Rounding is the document total minus the summed items. Example: total 1210.00 with base
        // 1000.00 and VAT 209.60 gives 0.40.
        x.add(total, "PayableRoundingAmount", amount(dokl.getSumCelkem() - zakladCelkem - dphCelkem));
        // Deposits are the document total minus getJuhSum, and the payable amount is getJuhSum
        // itself.
        x.add(total, "PaidDepositsAmount", amount(dokl.getSumCelkem() - dokl.getJuhSum()));
        x.add(total, "PayableAmount", amount(dokl.getJuhSum()));

        Element payment = x.add(x.add(invoice, "PaymentMeans"), "Payment");
        // For a foreign invoice the paid amount is in the foreign currency; otherwise it is in
        // CZK.
        x.add(payment, "PaidAmount", amount(tuzemska ? dokl.getJuhSum() : dokl.getJuhSumMen()));
        // The payment form key formaUhr.hotove gives code 10; every other form gives 42.
        x.add(payment, "PaymentMeansCode", "formaUhr.hotove".equals(dokl.getFormaUhrK()) ? "10" : "42");
        Element details = x.add(payment, "Details");
        // Due date, IBAN without spaces and variable symbol are added only when present, so
        // Details may stay empty.
        if (dokl.getDatSplat() != null) {
            x.add(details, "PaymentDueDate", date(dokl.getDatSplat()));
        }
        if (dokl.getIban() != null) {
            x.add(details, "IBAN", dokl.getIban().replace(" ", ""));
        }
        if (dokl.getVarSym() != null) {
            x.add(details, "VariableSymbol", dokl.getVarSym());
        }
        return doc;
    }

    /**
     * @return polozky faktury v poradi dokladu
     */
    @SuppressWarnings("unchecked")
    static List<PolFak> polozky(DoklFakBLImpl doklFakBL, DoklFak dokl) throws WSBusinessException {
        // Finds the item form for the invoice module; -1 means there is none, which yields an
        // empty immutable list.
        int formId = DokladBLImpl.findFormId(PolFak.class.getName(), dokl.getModul(), doklFakBL.getFormInfo().getId());
        if (formId == -1) {
            return List.of();
        }
        // Items are read with a filter on the owning document and then sorted in place by
        // getCisRad in ascending order.
        List<PolFak> polozky = (List<PolFak>) doklFakBL.getVoBL(formId).readTO(WSFilters.eq("doklFak", dokl));
        polozky.sort((a, b) -> Integer.compare(a.getCisRad(), b.getCisRad()));
        return polozky;
    }

    private static String date(Calendar c) {
        // Null gives empty text; otherwise four-digit year, month and day, each two digits, joined
        // by hyphens.
        return c == null ? "" : String.format("%1$tY-%1$tm-%1$td", c);
    }

    private static String amount(double value) {
        // valueOf uses the shortest decimal text of the double before rounding half up to two
        // places, so 2.675 gives 2.68 and 10 gives 10.00.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Zapis prvku ISDOC v jmennem prostoru verze.
     */
    private static final class Isdoc {

        /**
         * Target document and namespace shared by every element this writer creates.
         */
        private final Document doc;
        private final String ns;

        Isdoc(Document doc, String ns) {
            this.doc = doc;
            this.ns = ns;
        }

        /**
         * Call once per document; a DOM document holds only one root element.
         */
        Element root(String name) {
            Element e = doc.createElementNS(ns, name);
            doc.appendChild(e);
            return e;
        }

        Element add(Element parent, String name) {
            Element e = doc.createElementNS(ns, name);
            parent.appendChild(e);
            return e;
        }

        Element add(Element parent, String name, String text) {
            Element e = add(parent, name);
            // Null text is written as an empty element, so required elements are still present.
            e.setTextContent(text == null ? "" : text);
            return e;
        }

        /**
         * Strana faktury: firma z adresare, nebo ({@code firma == null}) sama ucetni firma podle
         * nastaveni.
         */
        void party(Element parent, Adresar firma, Nastaveni nastaveni) {
            Element party = add(parent, "Party");
            // Id and name both come from the firm when one is given, and otherwise both from the
            // settings, so each party is described from one source.
            add(add(party, "PartyIdentification"), "ID", firma != null ? firma.getIc() : nastaveni.getIc());
            add(add(party, "PartyName"), "Name", firma != null ? firma.getNazev() : nastaveni.getNazFirmy());
            Element address = add(party, "PostalAddress");
            add(address, "StreetName", "");
            add(address, "BuildingNumber", "");
            add(address, "CityName", "");
            add(address, "PostalZone", "");
            Element country = add(address, "Country");
            // The country code is filled only for the own company, from the settings' legislation
            // state; a firm gets empty text.
            String stat = firma == null && nastaveni.getStatLegislativa() != null
                    ? nastaveni.getStatLegislativa().getKod() : "";
            add(country, "IdentificationCode", stat);
            add(country, "Name", "");
        }
    }
}
