package cz.talretro.vo.reports;

/**
 * Data jedne osoby do hlaseni zamestnavatele CSSZ PREZEC; plni je pomocnik hlaseni a zapisuje plnic
 * XML.
 */
public class CsszPrezec {
}
