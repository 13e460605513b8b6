package cz.talretro.vo.dok;

import cz.talretro.vo.WSKodable;
import cz.talretro.vo.WSModulable;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.adr.Kontakt;

import java.util.Calendar;
import java.util.List;

/**
 * Doklad libovolneho modulu (faktura, interni doklad, obchodni doklad, ...).
 */
public interface Doklad extends WSValueObject, WSKodable, WSModulable {

    /**
     * @return modul dokladu, napr. {@code FAV}
     */
    String getModul();

    /**
     * @return smer pohybu ({@code typPohybu.prijem} / {@code typPohybu.vydej})
     */
    String getTypPohybuK();

    /**
     * In DokladAbstract the firm and contact person are lazy associations, so their fields can be
     * read only inside an open persistence session.
     */
    Adresar getFirma();

    Kontakt getKontaktOsoba();

    /**
     * @return datum vystaveni
     */
    Calendar getDatVyst();

    /**
     * @return adresy, na ktere se doklad posila e-mailem; prazdny seznam, kdyz zadne nejsou
     */
    List<String> getEmails();

    /**
     * @return true, kdyz doklad ceka na odeslani do elektronicke evidence trzeb
     */
    boolean isDokladKOdeslaniEet();

    /**
     * @return true, kdyz se k e-mailu s dokladem prilozi ISDOC
     */
    boolean isIsdocPrilohaMailu();
}
