/*
 * Writes records as an iCalendar text built up in `content`. `setValues` gathers each record's
 * date-valued properties in the order of the form's active properties. The first one becomes
 * DTSTART, the second DTEND, and the rest are ignored. Summary and description reuse `VCardExport`
 * text lookup and escaping, and every line goes through `VCardExport.fold`.
 */
package cz.talretro.service.exporter;

import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSValueObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Zaznamy s terminy (udalosti) jako iCalendar (RFC 5545): kazdy zaznam je udalost VEVENT, jejimz
 * zacatkem a koncem jsou prvni dve datove vlastnosti zaznamu; zaznam bez data se vynecha.
 */
public class ICalendarExport {

    /**
     * Formats instants as UTC with the `Z` suffix; `DAY` is used for whole-day values.
     */
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final WSValueObjectBL<?> voBL;
    private final StringBuilder content = new StringBuilder();

    public ICalendarExport(WSValueObjectBL<?> voBL) {
        this.voBL = voBL;
    }

    /**
     * @param locale jazyk textu udalosti
     */
    public void setValues(Iterator<? extends WSValueObject> data, Locale locale) {
        // The form code is reused in PRODID and in each UID, keeping the `code-id` UIDs stable
        // across exports of the same record.
        String code = voBL.getFormInfo().getCode();
        String lang = locale != null ? ";LANGUAGE=" + locale.toLanguageTag() : "";
        line("BEGIN:VCALENDAR");
        line("VERSION:2.0");
        line("PRODID:-//talretro//" + code + "//" + (locale != null ? locale.getLanguage().toUpperCase() : "CS"));
        // One DTSTAMP is computed per export and shared by every event in it.
        String stamp = UTC.format(Instant.now());
        while (data.hasNext()) {
            WSValueObject vo = data.next();
            List<Object> dates = new ArrayList<>();
            for (String p : voBL.getActivePropertiesNames()) {
                Object value = vo.containsProperty(p) ? vo.getValue(p) : null;
                if (value instanceof Date || value instanceof Calendar || value instanceof LocalDate
                        || value instanceof LocalDateTime) {
                    dates.add(value);
                }
            }
            // Records without any date property produce no VEVENT at all.
            if (dates.isEmpty()) {
                continue;
            }
            line("BEGIN:VEVENT");
            line("UID:" + code + "-" + vo.getId() + "@talretro");
            line("DTSTAMP:" + stamp);
            line("DTSTART" + date(dates.get(0)));
            if (dates.size() > 1) {
                line("DTEND" + date(dates.get(1)));
            }
            String summary = VCardExport.text(vo, "predmet", "nazev", "kod");
            // Takes the first non-blank of `predmet`, `nazev` and `kod`, and falls back to the
            // record id.
            line("SUMMARY" + lang + ":" + VCardExport.esc(summary != null ? summary : String.valueOf(vo.getId())));
            String popis = VCardExport.text(vo, "popis");
            if (popis != null) {
                line("DESCRIPTION" + lang + ":" + VCardExport.esc(popis));
            }
            line("END:VEVENT");
        }
        line("END:VCALENDAR");
    }

    public String getContent() {
        return content.toString();
    }

    /**
     * @return {@code ;VALUE=DATE:yyyyMMdd} pro den bez casu, jinak {@code :yyyyMMddTHHmmssZ}
     */
    private static String date(Object value) {
        if (value instanceof LocalDate) {
            return ";VALUE=DATE:" + DAY.format((LocalDate) value);
        }
        // `java.sql.Date` is checked before the generic `Date` branch because it is a subclass
        // that must stay a whole-day value.
        if (value instanceof java.sql.Date) {
            return ";VALUE=DATE:" + DAY.format(((java.sql.Date) value).toLocalDate());
        }
        if (value instanceof LocalDateTime) {
            // A LocalDateTime has no zone, so it is read in the server's default zone before
            // conversion to UTC.
            return ":" + UTC.format(((LocalDateTime) value).atZone(ZoneId.systemDefault()));
        }
        Instant instant = value instanceof Calendar ? ((Calendar) value).toInstant() : ((Date) value).toInstant();
        return ":" + UTC.format(instant);
    }

    private void line(String line) {
        VCardExport.fold(content, line);
    }
}
