package cz.talretro.util;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Prace s datumy uctovani: dnesni datum, zacatky ctvrtleti, konce mesicu.
 */
public final class WSCalendarUtil {

    private WSCalendarUtil() {
    }

    /**
     * @return dnesni datum bez casu (pulnoc), tj. datum, ke kteremu se uctuje
     */
    public static Calendar getActualCalendar() {
        // Uses the server's default time zone and locale.
        Calendar cal = Calendar.getInstance();
        clearTime(cal);
        return cal;
    }

    /**
     * @return ted, vcetne casu
     */
    public static Calendar getActualCalendarTime() {
        return Calendar.getInstance();
    }

    /**
     * Datum prectene s cislem ctvrtleti na miste mesice (napr. {@code 2016Q2} jako unor) posune na
     * prvni mesic toho ctvrtleti (duben).
     *
     * @throws ParseException kdyz "mesic" neni ctvrtleti 1 az 4
     */
    public static void adjustMonthToStartOfQuarter(Calendar cal) throws ParseException {
        // The quarter number was parsed into the month field: "2016Q2" arrives as February, giving
        // MONTH 1 and quarter 2.
        int ctvrtleti = cal.get(Calendar.MONTH) + 1;
        if (ctvrtleti > 4) {
            throw new ParseException("Neplatné čtvrtletí " + ctvrtleti + ".", 0);
        }
        // Quarter 2 gives MONTH 3 (April). The day of month and year are left as they are.
        cal.set(Calendar.MONTH, (ctvrtleti - 1) * 3);
    }

    /**
     * @return novy kalendar na prvni den ctvrtleti, do ktereho datum patri (bez casu)
     */
    public static Calendar adjustDateToStartOfQuarter(Calendar cal) {
        Calendar zacatek = (Calendar) cal.clone();
        // Day 1 is set so a day that does not exist in the target month cannot roll over.
        zacatek.set(Calendar.DAY_OF_MONTH, 1);
        // Integer division picks the first month of the quarter: August (7) gives 7 / 3 * 3 = 6,
        // July.
        zacatek.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 3 * 3);
        clearTime(zacatek);
        return zacatek;
    }

    /**
     * @return novy kalendar na posledni den mesice, do ktereho datum patri (cas zustava)
     */
    public static Calendar getEndOfThisMonth(Calendar cal) {
        Calendar konec = (Calendar) cal.clone();
        // getActualMaximum accounts for leap years, so February gives 28 or 29.
        konec.set(Calendar.DAY_OF_MONTH, konec.getActualMaximum(Calendar.DAY_OF_MONTH));
        return konec;
    }

    /**
     * @return kalendar na zacatek dne v casove zone serveru; null pro null
     */
    public static Calendar toCalendar(LocalDate date) {
        if (date == null) {
            return null;
        }
        // atStartOfDay returns the first valid time of the day. Where a daylight-saving change
        // skips midnight, this may be a later hour.
        return GregorianCalendar.from(date.atStartOfDay(ZoneId.systemDefault()));
    }

    private static void clearTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }
}
