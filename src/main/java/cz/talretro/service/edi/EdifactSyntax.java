/*
 * Reads and writes the EDIFACT segment syntax. `parse` decodes the bytes with a charset picked
 * from the UNB syntax id and takes separators from an optional UNA header. It then walks the text
 * one character at a time, gathering components into elements and elements into segments, which
 * `toSegment` validates and normalises. `Segment.get` gives null-safe indexed access to the
 * result. On output, `segment` and `escape` always use the default separators and drop trailing
 * empty elements and components.
 */
package cz.talretro.service.edi;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Syntaxe zprav EDIFACT: segmenty ukoncene {@code '}, datove prvky oddelene {@code +}, slozky
 * {@code :}, uvolnovaci znak {@code ?}; jine oddelovace muze zavest uvodni segment {@code UNA}.
 */
final class EdifactSyntax {

    /** Sada znaku UTF-8 (syntaxe verze 4). */
    static final String UTF8_SYNTAX = "UNOW";

    /**
     * The five separators are per instance, so a UNA header can override them for one `parse` call
     * only.
     */
    private final char component;
    private final char element;
    private final char decimal;
    private final char release;
    private final char terminator;

    private EdifactSyntax(char component, char element, char decimal, char release, char terminator) {
        this.component = component;
        this.element = element;
        this.decimal = decimal;
        this.release = release;
        this.terminator = terminator;
    }

    /**
     * @return vychozi oddelovace (bez segmentu {@code UNA})
     */
    static EdifactSyntax standard() {
        return new EdifactSyntax(':', '+', '.', '?', '\'');
    }

    /**
     * Jeden segment: znacka a datove prvky, kazdy jako seznam slozek (bez uvolnovacich znaku).
     */
    static final class Segment {
        /**
         * Always three uppercase letters, checked in `toSegment`.
         */
        final String tag;
        /**
         * Data elements after the tag, each a list of components with release characters already
         * removed.
         */
        final List<List<String>> elements;

        Segment(String tag, List<List<String>> elements) {
            this.tag = tag;
            this.elements = elements;
        }

        /**
         * @return slozka {@code comp} prvku {@code elem} (prvek 0 je prvni za znackou); null, kdyz
         *         neni nebo je prazdna
         */
        String get(int elem, int comp) {
            // Missing and empty values both come back as null, so callers need only one check;
            // e.g. for `NAD+SU'`, `get(1, 0)` is null.
            if (elem >= elements.size() || comp >= elements.get(elem).size()) {
                return null;
            }
            String value = elements.get(elem).get(comp);
            return value.isEmpty() ? null : value;
        }
    }

    /**
     * Rozdeli zpravu na segmenty.
     *
     * @param data cela zprava
     * @throws EDIException kdyz zprava neni ve tvaru EDIFACT
     */
    static List<Segment> parse(byte[] data) throws EDIException {
        String text = new String(data, charsetOf(data));
        EdifactSyntax syntax = standard();
        int start = 0;
        // The UNA header holds the component, element, decimal, release, an unread character at
        // index 7, and the terminator; `UNA:+.? '` gives `:`, `+`, `.`, `?` and `'`, and parsing
        // resumes after its nine characters.
        if (text.startsWith("UNA")) {
            if (text.length() < 9) {
                throw new EDIException("Neúplný segment UNA.");
            }
            syntax = new EdifactSyntax(text.charAt(3), text.charAt(4), text.charAt(5), text.charAt(6), text.charAt(8));
            start = 9;
        }
        List<Segment> segments = new ArrayList<>();
        List<List<String>> elements = new ArrayList<>();
        List<String> components = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        // Line breaks are skipped only while no segment has started, so CR/LF between segments is
        // tolerated but inside a segment it is data.
        boolean content = false;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!content && (c == '\r' || c == '\n')) {
                continue;
            }
            content = true;
            // A release character makes the next character literal, e.g. `?+` yields `+`; a space
            // in the release position disables this, and a release character at the very end is
            // kept as data.
            if (c == syntax.release && syntax.release != ' ' && i + 1 < text.length()) {
                value.append(text.charAt(++i));
            } else if (c == syntax.component) {
                components.add(value.toString());
                value.setLength(0);
            } else if (c == syntax.element) {
                // An element separator also ends the current component, so `+A+` produces an
                // element holding the single component `A`.
                components.add(value.toString());
                value.setLength(0);
                elements.add(components);
                components = new ArrayList<>();
            } else if (c == syntax.terminator) {
                // The terminator closes the last component and element before the segment is
                // built, and resets `content` so line breaks may follow.
                components.add(value.toString());
                value.setLength(0);
                elements.add(components);
                components = new ArrayList<>();
                segments.add(toSegment(elements, syntax));
                elements = new ArrayList<>();
                content = false;
            } else {
                value.append(c);
            }
        }
        // Text after the last terminator is an error unless it is blank and no element separator
        // has been seen.
        if (content && (value.toString().trim().length() > 0 || !elements.isEmpty())) {
            throw new EDIException("Poslední segment zprávy EDI není ukončen.");
        }
        if (segments.isEmpty()) {
            throw new EDIException("Soubor neobsahuje žádný segment EDI.");
        }
        return segments;
    }

    private static Segment toSegment(List<List<String>> elements, EdifactSyntax syntax) throws EDIException {
        // The tag is component 0 of the first element, trimmed of blanks.
        String tag = elements.get(0).get(0).trim();
        if (!tag.matches("[A-Z]{3}")) {
            throw new EDIException("Neplatná značka segmentu EDI '" + tag + "'.");
        }
        // The tag element is removed so element index 0 in `Segment.get` is the first element
        // after the tag.
        List<List<String>> data = new ArrayList<>(elements.subList(1, elements.size()));
        if (syntax.decimal != '.') {
            for (List<String> comps : data) {
                for (int i = 0; i < comps.size(); i++) {
                    String c = comps.get(i);
                    // Only values shaped like optional minus, digits, decimal mark, digits are
                    // changed; with `,` as decimal mark, `12,50` becomes `12.50`, while text
                    // containing commas elsewhere stays untouched.
                    if (c.matches("-?\\d*" + java.util.regex.Pattern.quote(String.valueOf(syntax.decimal)) + "\\d+")) {
                        comps.set(i, c.replace(syntax.decimal, '.'));
                    }
                }
            }
        }
        return new Segment(tag, data);
    }

    /**
     * Kodovani podle identifikatoru syntaxe v {@code UNB}: UNOC Latin-1, UNOD Latin-2, jinak UTF-8.
     */
    private static Charset charsetOf(byte[] data) {
        // Decoding only the first 200 bytes as ISO-8859-1 maps each byte to one character, so the
        // positions found line up with byte offsets.
        String ascii = new String(data, 0, Math.min(data.length, 200), StandardCharsets.ISO_8859_1);
        int unb = ascii.indexOf("UNB");
        // The four characters after `UNB` and one separator are taken as the syntax id, e.g.
        // `UNB+UNOD:3+` gives `UNOD`; a missing UNB or short header falls back to UTF-8.
        String syntaxId = unb >= 0 && ascii.length() >= unb + 8 ? ascii.substring(unb + 4, unb + 8) : "";
        if ("UNOC".equals(syntaxId)) {
            return StandardCharsets.ISO_8859_1;
        } else if ("UNOD".equals(syntaxId)) {
            return Charset.forName("ISO-8859-2");
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * Sestavi segment s vychozimi oddelovaci; null prvek nebo slozka se zapise prazdna a prazdne
     * prvky na konci se vynechaji.
     *
     * @param elements datove prvky, kazdy jako pole slozek
     */
    static String segment(String tag, String[]... elements) {
        StringBuilder sb = new StringBuilder(tag);
        // Trailing empty elements are dropped, e.g. `segment("BGM", {"380"}, {"F1"}, null)` gives
        // `BGM+380+F1'`.
        int last = elements.length - 1;
        while (last >= 0 && isEmpty(elements[last])) {
            last--;
        }
        for (int e = 0; e <= last; e++) {
            sb.append('+');
            String[] comps = elements[e];
            // A null element in the middle still writes its `+`, so `NAD`, `{"BY"}`, null, `{"X"}`
            // gives `NAD+BY++X'` and keeps the element positions.
            if (comps == null) {
                continue;
            }
            int lastComp = comps.length - 1;
            // Trailing empty components are dropped; inner null components are written empty
            // through `escape`.
            while (lastComp >= 0 && (comps[lastComp] == null || comps[lastComp].isEmpty())) {
                lastComp--;
            }
            for (int c = 0; c <= lastComp; c++) {
                if (c > 0) {
                    sb.append(':');
                }
                sb.append(escape(comps[c]));
            }
        }
        return sb.append('\'').toString();
    }

    private static boolean isEmpty(String[] comps) {
        if (comps == null) {
            return true;
        }
        for (String c : comps) {
            if (c != null && !c.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            // Escapes the default separators that `segment` writes with, e.g. `A+B` becomes
            // `A?+B`; line breaks become spaces so a value cannot split a segment.
            if (c == '?' || c == ':' || c == '+' || c == '\'') {
                sb.append('?');
            }
            sb.append(c == '\r' || c == '\n' ? ' ' : c);
        }
        return sb.toString();
    }
}
