/*
 * Writes one vCard 3.0 per record into `content`, taking only properties the record actually has.
 * The static helpers `text`, `esc` and `fold` are shared with the iCalendar and RSS exports for
 * property lookup, value escaping and line folding.
 */
package cz.talretro.service.exporter;

import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSValueObject;

import java.util.Iterator;

/**
 * Kontakty zaznamu (adresar, kontaktni osoby) jako vCard 3.0 (RFC 2426). Hodnoty bere z vlastnosti
 * zaznamu, ktere zaznam ma: jmeno a prijmeni osoby, nazev firmy, e-mail, telefony, adresa, web.
 */
public class VCardExport {

    private final WSValueObjectBL<?> voBL;
    private final StringBuilder content = new StringBuilder();

    public VCardExport(WSValueObjectBL<?> voBL) {
        this.voBL = voBL;
    }

    /**
     * Zapise kartu kazdeho zaznamu.
     *
     * @param full zda psat i telefony, adresu a web (jinak jmeno a e-mail)
     */
    public void setValues(Iterator<? extends WSValueObject> data, boolean full) {
        while (data.hasNext()) {
            WSValueObject vo = data.next();
            String jmeno = text(vo, "jmeno");
            String prijmeni = text(vo, "prijmeni");
            String nazev = text(vo, "nazev");
            line("BEGIN:VCARD");
            line("VERSION:3.0");
            if (jmeno != null || prijmeni != null) {
                // N is family;given followed by empty extra fields, while FN joins given and
                // family name with a space and trims the gap when one is missing.
                line("N:" + esc(prijmeni) + ";" + esc(jmeno) + ";;;");
                line("FN:" + esc(String.join(" ", nonNull(jmeno), nonNull(prijmeni)).trim()));
            } else {
                // Without a personal name the company name serves as both N and FN, and a record
                // with none of the three gives empty name lines.
                line("N:" + esc(nazev) + ";;;;");
                line("FN:" + esc(nazev));
            }
            if (nazev != null) {
                line("ORG:" + esc(nazev));
            }
            String email = text(vo, "email");
            if (email != null) {
                line("EMAIL;TYPE=INTERNET:" + esc(email));
            }
            if (full) {
                String tel = text(vo, "tel");
                if (tel != null) {
                    line("TEL;TYPE=WORK,VOICE:" + esc(tel));
                }
                String mobil = text(vo, "mobil");
                if (mobil != null) {
                    line("TEL;TYPE=CELL:" + esc(mobil));
                }
                String ulice = text(vo, "ulice");
                String mesto = text(vo, "mesto");
                String psc = text(vo, "psc");
                if (ulice != null || mesto != null || psc != null) {
                    // ADR keeps its fixed field order, so street, city and postal code land in the
                    // third, fourth and sixth fields with empty ones between.
                    line("ADR;TYPE=WORK:;;" + esc(ulice) + ";" + esc(mesto) + ";;" + esc(psc) + ";");
                }
                String www = text(vo, "www");
                if (www != null) {
                    line("URL:" + esc(www));
                }
            }
            // The UID combines the form code and record id, matching the scheme of the iCalendar
            // export.
            line("UID:" + voBL.getFormInfo().getCode() + "-" + vo.getId());
            line("END:VCARD");
        }
    }

    public String getContent() {
        return content.toString();
    }

    /**
     * @return prvni neprazdna hodnota z vlastnosti {@code props}, ktere zaznam ma, jako text;
     *         null, kdyz zadna neni
     */
    static String text(WSValueObject vo, String... props) {
        for (String p : props) {
            if (vo.containsProperty(p)) {
                Object value = vo.getValue(p);
                // Blank values are skipped so the next property in `props` is tried; the returned
                // text is trimmed.
                if (value != null && !value.toString().trim().isEmpty()) {
                    return value.toString().trim();
                }
            }
        }
        return null;
    }

    /**
     * Escapovani textu hodnoty vCard/iCalendar (RFC 2426, RFC 5545).
     */
    static String esc(String s) {
        if (s == null) {
            return "";
        }
        // Backslashes are escaped first so the backslashes added for `;`, `,` and line breaks are
        // not doubled; CRLF is replaced before LF so it becomes a single `\n`.
        return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n");
    }

    /**
     * Radek ukonceny CRLF, zalomeny po 75 znacich (pokracovani zacina mezerou).
     */
    static void fold(StringBuilder out, String line) {
        String rest = line;
        boolean first = true;
        // Lines over 75 characters are cut every 74: a 100-character line gives 74 characters,
        // then a space and the remaining 26, each ending in CRLF.
        while (rest.length() > 75) {
            out.append(first ? "" : " ").append(rest, 0, 74).append("\r\n");
            rest = rest.substring(74);
            first = false;
        }
        out.append(first ? "" : " ").append(rest).append("\r\n");
    }

    private void line(String line) {
        fold(content, line);
    }

    private static String nonNull(String s) {
        return s != null ? s : "";
    }
}
