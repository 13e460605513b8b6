/*
 * Writes a stream of documents as one EDIFACT interchange in UTF-8. export reads the company
 * settings and walks the iterator, with writeMessage appending a complete UNH-to-UNT message per
 * document to a shared segment list. Only after the loop does it prepend UNB and append UNZ,
 * because the recipient comes from the first document and the message count is known only then.
 * The value, str and polozky helpers read properties by name, so a missing property counts as
 * absent and its segment is skipped. The last export's file name is kept for getFileName.
 */
package cz.talretro.service.edi;

import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.nast.Nastaveni;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zapise doklady jako jednu vymenu EDIFACT (UNB ... UNZ) v UTF-8: kazdy doklad je jedna zprava
 * ({@code INVOIC}, {@code ORDERS} nebo {@code DESADV} podle modulu) s cislem a datem dokladu,
 * splatnosti, platebnim symbolem, stranami (firma z nastaveni a partner dokladu, oznacene IC),
 * menou, polozkami (kod z ceniku, nazev, mnozstvi, zaklad, sazba DPH) a celkovou castkou.
 * Udaje, ktere doklad nema, se vynechaji.
 */
public class EDIExporter {

    private static final Logger LOG = LoggerFactory.getLogger(EDIExporter.class);

    /** Kodovy seznam "vzajemne dohodnuty": strany se oznacuji svym IC. */
    private static final String PARTY_AGENCY = "ZZZ";

    private final EdiDocument document;
    /**
     * Null until the first export; each export overwrites it.
     */
    private String fileName;

    EDIExporter(EdiDocument document) {
        this.document = document;
    }

    /**
     * @return exporter pro doklady modulu; null, kdyz modul zpravy EDI nevysila
     */
    public static EDIExporter forBL(DokladBLImpl dokladBL) {
        // EdiDocument chooses the message kind for the module. A null result means no exporter.
        EdiDocument document = EdiDocument.forExport(dokladBL.getModul());
        return document != null ? new EDIExporter(document) : null;
    }

    /**
     * Zapise doklady do proudu.
     *
     * @param dokladBL business logika evidence dokladu
     */
    public void export(OutputStream out, Iterator<? extends WSValueObject> data, DokladBLImpl dokladBL)
            throws WSBusinessException, IOException {
        Nastaveni nastaveni = ((UctoProject) dokladBL.getProject()).getNastaveni(WSCalendarUtil.getActualCalendar());
        Calendar now = WSCalendarUtil.getActualCalendarTime();
        // A reference with one-second resolution. It is shared by UNB and UNZ and used in the
        // multi-document file name.
        String reference = new SimpleDateFormat("yyMMddHHmmss").format(now.getTime());
        // Property that holds the item collection on each document.
        String polozkyProp = "polozkyDokladu";

        List<String> segments = new ArrayList<>();
        int count = 0;
        String firstKod = null;
        String recipient = null;
        while (data.hasNext()) {
            WSValueObject doklad = data.next();
            count++;
            // Only the first document supplies the recipient IC and the candidate file name.
            if (count == 1) {
                firstKod = (String) value(doklad, "kod");
                Object firma = value(doklad, "firma");
                // The recipient stays null when the first document has no partner value object or
                // the iterator is empty.
                recipient = firma instanceof WSValueObject ? str(value((WSValueObject) firma, "ic")) : null;
            }
            // The message reference is the 1-based position, so the second document gets "2".
            writeMessage(segments, String.valueOf(count), doklad, nastaveni, polozkyProp);
        }
        // prijemcem vymeny je partner (prvniho) dokladu
        segments.add(0, EdifactSyntax.segment("UNB", new String[] { EdifactSyntax.UTF8_SYNTAX, "4" },
                new String[] { nastaveni.getIc(), PARTY_AGENCY }, new String[] { recipient, PARTY_AGENCY },
                new String[] { new SimpleDateFormat("yyyyMMdd").format(now.getTime()),
                        new SimpleDateFormat("HHmm").format(now.getTime()) },
                new String[] { reference }));
        // UNZ repeats the message count and the reference. An empty iterator gives a count of 0
        // with only UNB and UNZ written.
        segments.add(EdifactSyntax.segment("UNZ", new String[] { String.valueOf(count) }, new String[] { reference }));

        // The writer is flushed but not closed, so the caller's stream stays open.
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (String segment : segments) {
            w.write(segment);
            // Each segment is written on its own line, ending with a newline.
            w.write('\n');
        }
        w.flush();

        // A single document with a code names the file after that code. Otherwise the name is the
        // lowercased message kind plus the reference. Characters other than letters and digits
        // become underscores, and ".edi" is appended.
        String name = count == 1 && firstKod != null ? firstKod : document.name().toLowerCase() + "-" + reference;
        fileName = WSFormatUtil.replaceNonLetterOrDigitsCharsWithCharAndNormalize(name, '_') + ".edi";
        LOG.debug("export: {} zprav {}", count, document);
    }

    /**
     * @return jmeno souboru posledniho exportu: kod dokladu, u vice dokladu druh zpravy a cas
     */
    public String getFileName() {
        return fileName;
    }

    private void writeMessage(List<String> out, String messageRef, WSValueObject doklad, Nastaveni nastaveni,
            String polozkyProp) {
        List<String> segments = new ArrayList<>();
        // A separate list per message lets UNT count only this message's segments.
        segments.add(EdifactSyntax.segment("UNH", new String[] { messageRef },
                new String[] { document.name(), "D", "96A", "UN" }));
        segments.add(EdifactSyntax.segment("BGM", new String[] { document.bgmCode },
                new String[] { (String) value(doklad, "kod") }, new String[] { "9" }));
        // The issue date goes to DTM with qualifier 137 and the due date with 13, both formatted
        // yyyyMMdd under code 102. A missing date produces no segment.
        addDate(segments, "137", value(doklad, "datVyst"));
        addDate(segments, "13", value(doklad, "datSplat"));
        Object varSym = value(doklad, "varSym");
        if (varSym != null) {
            segments.add(EdifactSyntax.segment("RFF", new String[] { "PQ", varSym.toString() }));
        }
        // The sender party always comes from the settings. The partner party is written only when
        // the document's firma is a value object.
        segments.add(EdifactSyntax.segment("NAD", new String[] { document.senderRole() },
                new String[] { nastaveni.getIc(), null, PARTY_AGENCY }, null, new String[] { nastaveni.getNazFirmy() }));
        Object firma = value(doklad, "firma");
        if (firma instanceof WSValueObject) {
            segments.add(EdifactSyntax.segment("NAD", new String[] { document.partnerRole },
                    new String[] { str(value((WSValueObject) firma, "ic")), null, PARTY_AGENCY }, null,
                    new String[] { str(value((WSValueObject) firma, "nazev")) }));
        }
        Object mena = value(doklad, "mena");
        if (mena instanceof WSValueObject) {
            segments.add(EdifactSyntax.segment("CUX", new String[] { "2", str(value((WSValueObject) mena, "kod")), "4" }));
        }
        int line = 0;
        // Items are sorted by cisRad. LIN numbers are positions 1, 2, 3 in the sorted order, not
        // cisRad values.
        for (WSValueObject polozka : polozky(doklad, polozkyProp)) {
            line++;
            Object cenik = value(polozka, "cenik");
            String kodCeniku = cenik instanceof WSValueObject ? str(value((WSValueObject) cenik, "kod")) : null;
            // The item-code component is left out when the item has no price-list entry or that
            // entry has no code.
            segments.add(EdifactSyntax.segment("LIN", new String[] { String.valueOf(line) }, null,
                    kodCeniku != null ? new String[] { kodCeniku, "SA" } : null));
            // Name, quantity, base and VAT rate are each written only when their text is
            // non-empty. Zero is still written, so a rate of 0.0 appears as "0".
            addIfPresent(segments, value(polozka, "nazev"), v -> EdifactSyntax.segment("IMD", new String[] { "F" }, null,
                    new String[] { null, null, null, v }));
            addIfPresent(segments, value(polozka, "mnozMj"), v -> EdifactSyntax.segment("QTY",
                    new String[] { document.qtyQualifier, v }));
            addIfPresent(segments, value(polozka, "sumZkl"), v -> EdifactSyntax.segment("MOA", new String[] { "203", v }));
            addIfPresent(segments, value(polozka, "szbDph"), v -> EdifactSyntax.segment("TAX", new String[] { "7" },
                    new String[] { "VAT" }, null, null, new String[] { null, null, null, v }));
        }
        segments.add(EdifactSyntax.segment("UNS", new String[] { "S" }));
        addIfPresent(segments, value(doklad, "sumCelkem"), v -> EdifactSyntax.segment("MOA", new String[] { "86", v }));
        // The count includes UNH and UNT itself. For example, UNH, BGM, NAD and UNS make 4
        // segments, plus 1 for UNT, giving 5.
        segments.add(EdifactSyntax.segment("UNT", new String[] { String.valueOf(segments.size() + 1) },
                new String[] { messageRef }));
        out.addAll(segments);
    }

    private static void addDate(List<String> segments, String qualifier, Object date) {
        // Accepts a Calendar or a Date; any other type counts as missing.
        Date d = date instanceof Calendar ? ((Calendar) date).getTime() : date instanceof Date ? (Date) date : null;
        if (d != null) {
            segments.add(EdifactSyntax.segment("DTM",
                    new String[] { qualifier, new SimpleDateFormat("yyyyMMdd").format(d), "102" }));
        }
    }

    private static void addIfPresent(List<String> segments, Object value, java.util.function.Function<String, String> segment) {
        String text = str(value);
        if (text != null && !text.isEmpty()) {
            segments.add(segment.apply(text));
        }
    }

    @SuppressWarnings("unchecked")
    private static List<WSValueObject> polozky(WSValueObject doklad, String polozkyProp) {
        Object value = value(doklad, polozkyProp);
        List<WSValueObject> polozky = new ArrayList<>();
        if (value instanceof Collection) {
            polozky.addAll((Collection<WSValueObject>) value);
            // Items without cisRad sort as 0. The sort is stable, so equal keys keep their
            // original order.
            polozky.sort(Comparator.comparingInt(p -> p.containsProperty("cisRad") ? ((Number) p.getValue("cisRad")).intValue() : 0));
        }
        return polozky;
    }

    private static Object value(WSValueObject vo, String property) {
        // An absent property yields null instead of a lookup failure.
        return vo.containsProperty(property) ? vo.getValue(property) : null;
    }

    /**
     * @return text hodnoty; cisla bez exponentu a zbytecnych nul
     */
    private static String str(Object value) {
        if (value == null) {
            return null;
        }
        // 1.50 becomes "1.5", and 100.0 strips to 1E+2, whose negative scale is reset so it prints
        // "100". Integers and other types use toString.
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            BigDecimal bd = value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.valueOf(((Number) value).doubleValue());
            bd = bd.stripTrailingZeros();
            return bd.scale() < 0 ? bd.setScale(0).toPlainString() : bd.toPlainString();
        }
        return value.toString();
    }
}
