package cz.talretro.vo.reports;

/**
 * Akce hlaseni zamestnavatele CSSZ: REGZEC ({@code A1}-{@code A8}) a PREZEC ({@code P1}, {@code P2}).
 * Jmeno konstanty je kod akce v pozadavku.
 */
public enum RegzecActionType {
    /**
     * Renaming a constant changes the code sent in the request.
     */
    A1, A2, A3, A4, A8, P1, P2
}
