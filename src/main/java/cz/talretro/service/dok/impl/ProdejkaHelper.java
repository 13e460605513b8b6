package cz.talretro.service.dok.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.vo.dok.FormaUhradyCis;
import cz.talretro.vo.ucto.Mena;

import java.util.List;

/**
 * Pomocnik prodejek: formy uhrady, kterymi lze prodejku zaplatit.
 */
public class ProdejkaHelper {

    private static final int FORM_FORMA_UHRADY_CIS = 20033;

    private final FormaUhradyBLImpl formaUhradyBL;

    public ProdejkaHelper(FormaUhradyBLImpl formaUhradyBL) {
        this.formaUhradyBL = formaUhradyBL;
    }

    /**
     * @return formy uhrady z ciselniku, ktere se prijimaji v mene prodejky nebo v kterekoli mene
     */
    public List<FormaUhradyCis> loadFormyUhradyCis(Mena mena) throws WSDaoException {
        // The cast holds only while form FORM_FORMA_UHRADY_CIS is served by FormaUhradyCisBLImpl.
        FormaUhradyCisBLImpl cisBL = (FormaUhradyCisBLImpl) formaUhradyBL.getVoBL(FORM_FORMA_UHRADY_CIS);
        // A form with no currency is accepted in any currency; with no mena, only those forms are
        // returned.
        return cisBL.readTO(mena == null ? WSFilters.isNull("mena")
                : WSFilters.or(WSFilters.isNull("mena"), WSFilters.eq("mena", mena)));
    }
}
