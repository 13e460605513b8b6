/*
 * Keeps an accounting-date range for the tax records report and passes it to the inherited report
 * logic through addParametry as a single filter on datUcto.
 */
package cz.talretro.service.vyk.impl;

import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.vo.vyk.DanovaEvidence;

import java.util.Calendar;
import java.util.List;

/**
 * Business logika vykazu danove evidence (formular 24030): zaznamy danove evidence podle data
 * uctovani.
 */
public class DanovaEvidenceBLImpl extends VykazBLImpl<DanovaEvidence> {

    private Calendar datumOd, datumDo;

    public DanovaEvidenceBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    public void clearParameters() {
        // Resets both bounds to null, the same state as before any range was set.
        datumOd = datumDo = null;
    }

    public void setFiltrDatumUctovani(Calendar od, Calendar doDne) {
        datumOd = od;
        datumDo = doDne;
    }

    @Override
    protected void addParametry(List<WSFilter> f) {
        f.add(mezi("datUcto", datumOd, datumDo));
    }
}
