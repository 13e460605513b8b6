package cz.talretro.service.mzdy.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.mzdy.Osoba;

import java.util.List;

/**
 * Business logika osob (zamestnancu). Slouzi i formularum, jejichz radky jsou odvozene od osob
 * (napr. registrace zamestnancu); osoby pak cte pres evidenci osob.
 */
public class OsobaBLImpl extends UctoBLImpl<Osoba> {

    /**
     * Form of the person register whose BL and filters are used when this instance serves a
     * derived form.
     */
    private static final int FORM_OSOBA = 58102;

    public OsobaBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @param vcetneFiltruEvidence filtr se spoji s filtry evidence osob; jinak plati jen on
     * @return osoby podle filtru
     */
    public List<Osoba> readTO(WSFilter filter, boolean vcetneFiltruEvidence) throws WSDaoException {
        // For a form whose rows are not Osoba, reading goes through the person register's BL. Its
        // BL must be an OsobaBLImpl or the cast fails.
        OsobaBLImpl osoby = getVoClass() == Osoba.class ? this : (OsobaBLImpl) getVoBL(FORM_OSOBA);
        // Without vcetneFiltruEvidence, only the given filter applies, not the register's own
        // filters.
        return osoby.readTO(vcetneFiltruEvidence ? WSFilters.andSkipNulls(osoby.getAllFilters(), filter) : filter);
    }
}
