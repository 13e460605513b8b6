/*
 * Builds four rows of invoice amounts by VAT rate for the invoice bound through setDoklad; the
 * inherited read, page and count methods of AbstractKOdpoctuBLImpl all serve these rows. Amounts
 * come from the invoice's DPH calculator in the invoice's own currency.
 */
package cz.talretro.service.dok.impl;

import java.util.ArrayList;
import java.util.List;

import cz.talretro.dao.WSDaoException;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.util.DphCalculatorUtil;
import cz.talretro.service.util.DphCalculatorUtil.MultiDphCalculator;
import cz.talretro.vo.dok.CastkyKOdpoctu;

/**
 * Castky faktury po sazbach DPH (osvobozeno, snizena, zakladni, druha snizena), ze kterych lze
 * odecist zalohy.
 */
public class CastkyKOdpoctuBLImpl extends AbstractKOdpoctuBLImpl<CastkyKOdpoctu> {

    public CastkyKOdpoctuBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    @Override
    protected List<CastkyKOdpoctu> radky() throws WSDaoException {
        List<CastkyKOdpoctu> rows = new ArrayList<>();
        // With no bound invoice the list stays empty, so findByPk returns null and row counts are
        // zero.
        if (getDoklad() == null) {
            return rows;
        }
        // Rows are rebuilt on every read, so they follow the invoice's current amounts.
        MultiDphCalculator c = castky(getDoklad());
        // Row ids 1 to 4 are fixed and are what findByPk matches. The exempt row has zero rate and
        // zero VAT, so its base equals its total.
        rows.add(new CastkyKOdpoctu(1, DphCalculatorUtil.DPH_OSV, 0, c.getOsv(), 0, c.getOsv()));
        // The calculator's rate is multiplied by 100, as ulozPolozkyDph also does for szbDph.
        rows.add(new CastkyKOdpoctu(2, DphCalculatorUtil.DPH_SNIZ, c.getDphSnizProc() * 100, c.getZklSniz(), c.getDphSniz(), c.getCelkSniz()));
        rows.add(new CastkyKOdpoctu(3, DphCalculatorUtil.DPH_ZAKL, c.getDphZaklProc() * 100, c.getZklZakl(), c.getDphZakl(), c.getCelkZakl()));
        rows.add(new CastkyKOdpoctu(4, DphCalculatorUtil.DPH_SNIZ2, c.getDphSniz2Proc() * 100, c.getZklSniz2(), c.getDphSniz2(), c.getCelkSniz2()));
        return rows;
    }
}
