/*
 * Converts an EDIFACT interchange into the register's import XML in two passes. `toXML` reads all
 * input bytes and `EdifactSyntax.parse` splits them into segments. `read` then builds one ordered
 * property map per UNH…UNT message and resolves the partner by IC along the way. `write`
 * serialises those maps with StAX and turns item price-list codes into references. The
 * `EdiDocument` chosen by `forBL` fixes the expected message type and the NAD role of the sender,
 * and properties that are null or inactive in the target form are dropped only when writing.
 */
package cz.talretro.service.edi;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.exportimport.XmlExporter;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.stapler.export.IncludePathMatcherImpl;
import cz.talretro.vo.WSRelation;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.dok.TypDokl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prevede prijatou vymenu EDIFACT (zpravy {@code INVOIC}, {@code ORDERS} nebo {@code DESADV} podle
 * modulu evidence) na XML importu evidence: kazda zprava je jeden doklad zadaneho typu dokladu
 * s cislem dosleho dokladu, daty, platebnim symbolem, partnerem (odesilatel zpravy, hleda se
 * v adresari podle IC), menou a polozkami (cenik podle kodu, kdyz ho cenik zna). Vlastnosti, ktere
 * evidence nema, se nezapisuji.
 */
public class EDIImporter {

    private static final Logger LOG = LoggerFactory.getLogger(EDIImporter.class);

    /**
     * Document business logic of the target register, used for the partner and item form lookups,
     * message texts and the names of properties and elements.
     */
    private final DokladBLImpl voBL;
    /**
     * Supplies the message name each UNH must carry and the NAD role whose party becomes the
     * partner.
     */
    private final EdiDocument document;

    /**
     * Package-private; callers outside the package get an instance through `forBL`, which refuses
     * modules without EDI import.
     */
    EDIImporter(DokladBLImpl voBL, EdiDocument document) {
        this.voBL = voBL;
        this.document = document;
    }

    /**
     * @return importer do evidence dokladu; null, kdyz modul evidence zpravy EDI neprijima
     */
    public static EDIImporter forBL(DokladBLImpl dokladBL) {
        // `forImport` matches the module's string form against each constant's import module, so a
        // module that receives no EDI message yields null here.
        EdiDocument document = EdiDocument.forImport(dokladBL.getModul());
        return document != null ? new EDIImporter(dokladBL, document) : null;
    }

    /**
     * @param is vymena EDIFACT
     * @param typDokl typ dokladu, ktery dostanou nactene doklady; null = vychozi typ evidence
     * @return XML importu evidence (koren {@value IncludePathMatcherImpl#ROOT})
     * @throws EDIException chybna zprava, zprava jineho druhu nebo neznamy partner
     */
    public InputStream toXML(InputStream is, TypDokl typDokl) throws WSBusinessException, IOException {
        // The whole stream is parsed and every message read, including partner lookups, before any
        // XML is written, so a bad segment or unknown partner fails the call with no partial
        // output.
        List<Map<String, Object>> doklady = read(EdifactSyntax.parse(is.readAllBytes()));
        LOG.debug("toXML: {} zprav {}", doklady.size(), document);
        try {
            // StAX failures are rethrown as `IOException`, while EDI content errors reach the
            // caller as `EDIException`.
            return new ByteArrayInputStream(write(doklady, typDokl));
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    /**
     * @return doklady: vlastnosti hlavicky (jmeno - text) a pod klicem {@code null} seznam
     *         polozek (stejne mapy)
     */
    private List<Map<String, Object>> read(List<EdifactSyntax.Segment> segments) throws EDIException {
        List<Map<String, Object>> doklady = new ArrayList<>();
        // Current message; it is null before the first UNH and after each UNT, which is how
        // envelope segments such as UNB or UNZ are skipped.
        Map<String, Object> doklad = null;
        // Current item; null whenever no LIN is open, so item segments outside a line are dropped
        // by `put`.
        Map<String, Object> polozka = null;
        List<Map<String, Object>> polozky = null;
        for (EdifactSyntax.Segment s : segments) {
            // Example: `UNH+1+INVOIC:D:96A:UN'` gives element 1, component 0 = `INVOIC`; any other
            // message name aborts the entire import, not just that message.
            if ("UNH".equals(s.tag)) {
                String type = s.get(1, 0);
                if (!document.name().equals(type)) {
                    throw new EDIException("Zprávu EDI " + type + " nelze načíst do této evidence, očekává se "
                            + document.name() + ".");
                }
                doklad = new LinkedHashMap<>();
                polozky = new ArrayList<>();
                polozka = null;
                // The item list sits under the null key so one map carries both header and items;
                // `write` skips that key when writing header elements.
                doklad.put(null, polozky);
                doklady.add(doklad);
                continue;
            }
            if (doklad == null) {
                continue;
            }
            switch (s.tag) {
                case "BGM":
                    // The document number is component 0 of element 1, e.g. `BGM+380+F123'` gives
                    // `F123`.
                    doklad.put("cisDosle", s.get(1, 0));
                    break;
                case "DTM":
                    // Element 0 is qualifier:value; qualifier `137` fills `datVyst`, `13` fills
                    // `datSplat`, and any other qualifier is ignored; a malformed value aborts the
                    // import through `date`.
                    if ("137".equals(s.get(0, 0))) {
                        doklad.put("datVyst", date(s.get(0, 1)));
                    } else if ("13".equals(s.get(0, 0))) {
                        doklad.put("datSplat", date(s.get(0, 1)));
                    }
                    break;
                case "RFF":
                    if ("PQ".equals(s.get(0, 0))) {
                        doklad.put("varSym", s.get(0, 1));
                    }
                    break;
                case "NAD":
                    // Only the party whose role equals `senderRole()` becomes the partner; the
                    // other NAD parties are ignored.
                    if (document.senderRole().equals(s.get(0, 0))) {
                        doklad.put("firma", partner(s.get(1, 0)));
                    }
                    break;
                case "CUX":
                    // The currency code is prefixed with `CODE_PREFIX`, the same form `cenik` uses
                    // for a reference by code.
                    if (s.get(0, 1) != null) {
                        doklad.put("mena", XmlExporter.CODE_PREFIX + s.get(0, 1));
                    }
                    break;
                case "LIN":
                    // Each LIN opens a new item; the raw code from element 2 is kept here and only
                    // checked against the price list in `write`.
                    polozka = new LinkedHashMap<>();
                    polozky.add(polozka);
                    polozka.put("cenik", s.get(2, 0));
                    break;
                case "IMD":
                    // IMD, QTY, MOA and TAX fill only the open item; with no item open (before the
                    // first LIN or after UNS) the value is discarded.
                    put(polozka, "nazev", s.get(2, 3));
                    break;
                case "QTY":
                    put(polozka, "mnozMj", s.get(0, 1));
                    break;
                case "MOA":
                    // Only the MOA with qualifier `203` is taken as the item base amount; other
                    // amounts are ignored.
                    if ("203".equals(s.get(0, 0))) {
                        put(polozka, "sumZkl", s.get(0, 1));
                    }
                    break;
                case "TAX":
                    put(polozka, "szbDph", s.get(4, 3));
                    break;
                case "UNS":
                    // Closing the item at UNS keeps summary MOA or TAX segments from overwriting
                    // the values of the last line.
                    polozka = null;
                    break;
                case "UNT":
                    // After UNT no segment is stored until the next UNH opens another message.
                    doklad = null;
                    polozka = null;
                    break;
                default:
                    break;
            }
        }
        // An interchange with no UNH at all is rejected instead of producing an empty import.
        if (doklady.isEmpty()) {
            throw new EDIException("Soubor neobsahuje žádnou zprávu EDI " + document.name() + ".");
        }
        return doklady;
    }

    /**
     * Null-tolerant setter so item segments met while no LIN is open are silently skipped.
     */
    private static void put(Map<String, Object> polozka, String property, String value) {
        if (polozka != null) {
            polozka.put(property, value);
        }
    }

    /**
     * @return datum ve tvaru importu (yyyy-MM-dd) z formatu 102 (CCYYMMDD) nebo 203 (CCYYMMDDHHMM)
     */
    private static String date(String value) throws EDIException {
        // Accepts exactly 8 or 12 digits; the date is taken from the first eight as 4-2-2 digit
        // groups joined by hyphens, and any time part is dropped.
        if (value == null || !value.matches("\\d{8}(\\d{4})?")) {
            throw new EDIException("Neplatné datum EDI '" + value + "'.");
        }
        return value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6, 8);
    }

    /**
     * @return id partnera z adresare podle IC
     */
    private String partner(String ic) throws EDIException {
        // A NAD without an IC leaves the partner unset; the null value is later left out of the
        // XML.
        if (ic == null) {
            return null;
        }
        // A form id of zero or less means `firma` links to no form, so the lookup is skipped and
        // the missing-partner error follows.
        int formId = voBL.getFkPropertyFormId("firma");
        WSValueObject firma = null;
        if (formId > 0) {
            try {
                // When several address records share the IC, the first one found is used.
                firma = voBL.getVoBL(formId).findFirstTO(WSFilters.eq("ic", ic));
            } catch (WSBusinessException e) {
                throw new EDIException(e.getMessage(), e);
            }
        }
        if (firma == null) {
            throw new EDIException(voBL.getMessage("ediPartnerNenalezen",
                    "Partner s IČ %p není v adresáři.", ic));
        }
        // The partner is written as its record id, not as a code.
        return String.valueOf(firma.getId());
    }

    @SuppressWarnings("unchecked")
    private byte[] write(List<Map<String, Object>> doklady, TypDokl typDokl) throws XMLStreamException, EDIException {
        // The item collection element name comes from the document BL, while the item tag and
        // active properties come from `polozkyBL`.
        String polozkyProp = voBL.getPolozkyDokladuPropertyName();
        WSValueObjectBL<?> polozkyBL = null;
        // Every relation is scanned, so if several carry the collection name the last one wins;
        // with none, items are not written at all.
        for (WSRelation relation : voBL.getVisibleRelations()) {
            if ("polozkyDokladu".equals(relation.getCollectionName())) {
                polozkyBL = voBL.getVoBL(relation.getFormId());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writer and declaration both use UTF-8 so the declared and actual encoding agree.
        XMLStreamWriter xml = XMLOutputFactory.newFactory().createXMLStreamWriter(out, StandardCharsets.UTF_8.name());
        xml.writeStartDocument(StandardCharsets.UTF_8.name(), "1.0");
        xml.writeStartElement(IncludePathMatcherImpl.ROOT);
        for (Map<String, Object> doklad : doklady) {
            xml.writeStartElement(tagOf(voBL));
            // With no type given the element is omitted, leaving the register's default type to
            // the import.
            if (typDokl != null) {
                element(xml, voBL, "typDokl", String.valueOf(typDokl.getId()));
            }
            // LinkedHashMap keeps first-seen segment order; a repeated segment overwrites the
            // value but keeps its original position.
            for (Map.Entry<String, Object> e : doklad.entrySet()) {
                if (e.getKey() != null) {
                    element(xml, voBL, e.getKey(), (String) e.getValue());
                }
            }
            List<Map<String, Object>> polozky = (List<Map<String, Object>>) doklad.get(null);
            // `polozky` is never null here because every message map gets its list when its UNH is
            // read; an empty list writes no collection element.
            if (polozkyBL != null && !polozky.isEmpty()) {
                xml.writeStartElement(polozkyProp);
                for (Map<String, Object> polozka : polozky) {
                    xml.writeStartElement(tagOf(polozkyBL));
                    for (Map.Entry<String, Object> e : polozka.entrySet()) {
                        String value = (String) e.getValue();
                        if ("cenik".equals(e.getKey())) {
                            // The code becomes a reference only if the price list knows it;
                            // otherwise it turns null and the item is written without a price
                            // list.
                            value = cenik(polozkyBL, value);
                        }
                        element(xml, polozkyBL, e.getKey(), value);
                    }
                    xml.writeEndElement();
                }
                xml.writeEndElement();
            }
            xml.writeEndElement();
        }
        xml.writeEndElement();
        xml.writeEndDocument();
        // Closing flushes buffered events into `out` before its bytes are taken.
        xml.close();
        return out.toByteArray();
    }

    /**
     * @return odkaz na cenik, kdyz ho cenik zna; jinak null (polozka bez ceniku)
     */
    private static String cenik(WSValueObjectBL<?> polozkyBL, String kod) throws EDIException {
        int formId = polozkyBL.getFkPropertyFormId("cenik");
        // A missing code or a `cenik` property linked to no form both give an item without a price
        // list.
        if (kod == null || formId <= 0) {
            return null;
        }
        try {
            // An unknown code is not an error; only failures of the lookup itself abort the
            // import.
            return polozkyBL.getVoBL(formId).findByCode(kod) != null ? XmlExporter.CODE_PREFIX + kod : null;
        } catch (WSBusinessException e) {
            throw new EDIException(e.getMessage(), e);
        }
    }

    private static void element(XMLStreamWriter xml, WSValueObjectBL<?> bl, String property, String value)
            throws XMLStreamException {
        // Writes nothing for null values or for properties the form does not have active, so
        // message fields the register lacks vanish silently.
        if (value != null && bl.isActiveProperty(property)) {
            xml.writeStartElement(property);
            xml.writeCharacters(value);
            xml.writeEndElement();
        }
    }

    private static String tagOf(WSValueObjectBL<?> bl) {
        // A throwaway exporter is built just to obtain the same element name the register's own
        // XML export uses for this form.
        return new XmlExporter(bl.getFormInfo().getId(), bl.getProject(), null).getBeanTagName(bl);
    }
}
