package cz.talretro.service.maj;

import cz.talretro.dao.WSDaoException;

import java.util.Calendar;

/**
 * Aktualizace leasingu (formular 57006).
 */
public interface LeasingAktualizaceAPI {

    /**
     * @return zavazky vsech leasingu platnych v obdobi od-do jsou vygenerovane az do konce obdobi
     *         (nebo do konce leasingu, kdyz skonci drive)
     */
    boolean jsouVygenerovaneZavazky(Calendar od, Calendar doData) throws WSDaoException;
}
