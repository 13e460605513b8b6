/*
 * Builds one row for each advance or advance tax document that the invoice business layer reports
 * as still deductible from the current invoice. Each row carries an array of amounts. A
 * non-accounting advance invoice yields a one-element array: the amount already paid plus the
 * totals of its existing deduction items. Every other document yields a thirteen-element array. It
 * holds that document's VAT breakdown, with the totals of its deduction items added to their own
 * rate, followed by the three rates.
 */
package cz.talretro.service.dok.impl;

import java.util.ArrayList;
import java.util.List;

import cz.talretro.dao.WSDaoException;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.dok.impl.parovani.ParovaniZalohHelper;
import cz.talretro.service.util.DphCalculatorUtil.MultiDphCalculator;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.PolFak;
import cz.talretro.vo.dok.TypDokl;
import cz.talretro.vo.dok.ZalohaKOdpoctu;

/**
 * Zalohy a zalohove danove doklady, ktere lze odecist z faktury, s castkami, ktere z nich lze
 * jeste odecist: u neucetni zalohove faktury jedina castka (zbyva uhradit po dosavadnich
 * odpoctech), jinak castky podle sazeb DPH (osvobozeno, snizena, zakladni, druha snizena sazba)
 * po odecteni dosavadnich odpoctu.
 */
public class ZalohaKOdpoctuBLImpl extends AbstractKOdpoctuBLImpl<ZalohaKOdpoctu> {

    private static final String ZALOHA = "typDokladu.zalohFaktura";

    public ZalohaKOdpoctuBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    @Override
    protected List<ZalohaKOdpoctu> radky() throws WSDaoException {
        List<ZalohaKOdpoctu> rows = new ArrayList<>();
        // Without a current document there is nothing to deduct from, so an empty list is returned
        // before any query is made.
        if (getDoklad() == null) {
            return rows;
        }
        for (DoklFak zaloha : getDoklFakBL().listDokladyVhodneProOdpocetZalohyOrZdd(getDoklad(), true, true)) {
            ZalohaKOdpoctu row = new ZalohaKOdpoctu();
            row.setId(zaloha.getId());
            row.setZaloha(zaloha);
            row.setCastkyOdpocet(castkyOdpocet(zaloha));
            rows.add(row);
        }
        return rows;
    }

    /**
     * Amounts are read in the document's own currency when it has a currency that the project
     * counts as foreign, and otherwise in the domestic currency. The same choice is applied to
     * every deduction item of that document.
     */
    private Double[] castkyOdpocet(DoklFak zaloha) throws WSDaoException {
        TypDokl typ = zaloha.getTypDokl();
        ParovaniZalohHelper parovani = getDoklFakBL().getParovaniZaloh();
        boolean cizi = zaloha.getMena() != null && getUctoProject().isCiziMena(zaloha.getMena().getKod());
        if (ZALOHA.equals(typ.getTypDoklK()) && !typ.isUcetni()) {
            // Total minus the amount still to pay is the part already paid. For example, a total
            // of 1000 with 400 still to pay gives 600, and the totals of the deduction items found
            // are then added to it.
            double castka = cizi ? zaloha.getSumCelkemMen() - zaloha.getJuhSumMen() : zaloha.getSumCelkem() - zaloha.getJuhSum();
            for (PolFak p : parovani.findOdpoctyZalohy(zaloha, ParovaniZalohHelper.ODPOCET_ZALOHY)) {
                castka += cizi ? p.getSumCelkemMen() : p.getSumCelkem();
            }
            return new Double[] {castka};
        }
        // Each deduction item's total is added to the total of its own VAT rate, with true passed
        // to the setter. A null or unknown rate code becomes a string that falls to the default
        // branch, so that item is ignored.
        MultiDphCalculator c = castky(zaloha);
        for (PolFak p : parovani.findOdpoctyZalohy(zaloha, ParovaniZalohHelper.ODPOCET_ZDD)) {
            double castka = cizi ? p.getSumCelkemMen() : p.getSumCelkem();
            switch (String.valueOf(p.getTypSzbDphK())) {
                case "typSzbDph.dphZakl":
                    c.setCelkZakl(c.getCelkZakl() + castka, true);
                    break;
                case "typSzbDph.dphSniz":
                    c.setCelkSniz(c.getCelkSniz() + castka, true);
                    break;
                case "typSzbDph.dphSniz2":
                    c.setCelkSniz2(c.getCelkSniz2() + castka, true);
                    break;
                case "typSzbDph.dphOsv":
                    c.setOsv(c.getOsv() + castka);
                    break;
                default:
                    break;
            }
        }
        // Array positions are fixed: exempt amount, then base, VAT and total for the reduced rate,
        // the standard rate and the second reduced rate, then the standard, reduced and second
        // reduced rates each multiplied by 100.
        return new Double[] {c.getOsv(), c.getZklSniz(), c.getDphSniz(), c.getCelkSniz(), c.getZklZakl(), c.getDphZakl(),
                c.getCelkZakl(), c.getZklSniz2(), c.getDphSniz2(), c.getCelkSniz2(), c.getDphZaklProc() * 100,
                c.getDphSnizProc() * 100, c.getDphSniz2Proc() * 100};
    }
}
