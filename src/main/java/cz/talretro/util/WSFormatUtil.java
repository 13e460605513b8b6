package cz.talretro.util;

import java.text.DateFormat;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formatovani a cteni cisel, datumu a textu pro vystupy serveru (nazvy souboru, zpravy).
 */
public final class WSFormatUtil {

    /** Kratke datum zprav: den.mesic.rok. */
    private static final String SHORT_DATE = "dd.MM.yyyy";

    /** Datum v SQL a v URL: rok-mesic-den. */
    private static final String SQL_DATE = "yyyy-MM-dd";

    private WSFormatUtil() {
    }

    /**
     * @return cislo s pevnym poctem desetinnych mist ve vychozim jazyce serveru
     */
    public static String format(double value, int decimals) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMinimumFractionDigits(decimals);
        nf.setMaximumFractionDigits(decimals);
        return nf.format(value);
    }

    /**
     * @return datum jako dd.MM.yyyy; null pro null
     */
    public static String formatToShortDate(Calendar date) {
        return date != null ? formatToShortDate(date.getTime()) : null;
    }

    /**
     * @return datum jako dd.MM.yyyy; null pro null
     */
    public static String formatToShortDate(Date date) {
        return date != null ? new SimpleDateFormat(SHORT_DATE).format(date) : null;
    }

    /**
     * @return datum a cas v kratkem tvaru podle jazyka
     */
    public static String formatToShortDateTime(Date date, Locale locale) {
        return date != null ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale).format(date) : null;
    }

    /**
     * @return datum jako yyyy-MM-dd; null pro null
     */
    public static String formatToShortSqlDate(Calendar date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(SQL_DATE);
        sdf.setTimeZone(date.getTimeZone());
        return sdf.format(date.getTime());
    }

    /**
     * Precte datum zadane v URL jako yyyy-MM-dd.
     *
     * @throws ParseException kdyz text neni datum v tomto tvaru
     */
    public static Calendar parseShortUrlDate(String text) throws ParseException {
        return parseDate(text, new String[] { SQL_DATE });
    }

    /**
     * Precte datum podle prvniho z formatu, kteremu odpovida cely text (prisne, bez dopocitavani
     * neplatnych dnu a mesicu).
     *
     * @throws ParseException kdyz text neodpovida zadnemu formatu
     */
    public static Calendar parseDate(String text, String[] formats) throws ParseException {
        if (text == null) {
            throw new ParseException("Datum není zadáno.", 0);
        }
        String value = text.trim();
        for (String format : formats) {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            sdf.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = sdf.parse(value, pos);
            if (date != null && pos.getIndex() == value.length()) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                return cal;
            }
        }
        throw new ParseException("Neplatné datum '" + text + "'.", 0);
    }

    /**
     * Odstrani diakritiku; znaky, ktere ani pak nejsou ASCII, nahradi podtrzitkem.
     */
    public static String replaceNonAsciiChars(String text) {
        if (text == null) {
            return null;
        }
        String bezDiakritiky = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        StringBuilder sb = new StringBuilder(bezDiakritiky.length());
        for (char c : bezDiakritiky.toCharArray()) {
            sb.append(c < 128 ? c : '_');
        }
        return sb.toString();
    }

    /**
     * Nahradi kazdy bily znak znakem {@code replacement}.
     */
    public static String replaceWhiteCharsWithChar(String text, char replacement) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            sb.append(Character.isWhitespace(c) ? replacement : c);
        }
        return sb.toString();
    }

    /**
     * Nahradi kazdy znak, ktery neni pismeno ani cislice, znakem {@code replacement}.
     */
    public static String replaceNonLetterOrDigitsCharsWithChar(String text, char replacement) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            sb.append(Character.isLetterOrDigit(c) ? c : replacement);
        }
        return sb.toString();
    }

    /**
     * Jako {@link #replaceNonLetterOrDigitsCharsWithChar(String, char)}, text je ale nejdrive
     * zbaven diakritiky a jinych znaku mimo ASCII, takze vysledek je cisty nazev souboru.
     */
    public static String replaceNonLetterOrDigitsCharsWithCharAndNormalize(String text, char replacement) {
        return replaceNonLetterOrDigitsCharsWithChar(replaceNonAsciiChars(text), replacement);
    }
}
