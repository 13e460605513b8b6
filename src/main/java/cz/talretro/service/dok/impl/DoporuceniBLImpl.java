/*
 * Computes suggested amounts to deduct an advance invoice from a target invoice, either one row
 * per VAT rate or a single row, by clamping the amounts still deductible from the advance against
 * the invoice's own amounts. Callers set the invoice, the advance and the remaining advance
 * amounts through the setters. radky() returns an empty list until all three are set.
 */
package cz.talretro.service.dok.impl;

import java.util.ArrayList;
import java.util.List;

import cz.talretro.dao.WSDaoException;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.util.DphCalculatorUtil;
import cz.talretro.service.util.DphCalculatorUtil.MultiDphCalculator;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.Doporuceni;

/**
 * Doporucene castky odpoctu zalohy z faktury: v kazde sazbe DPH mensi z castky, kterou lze ze
 * zalohy jeste odecist, a castky faktury v teto sazbe; u neucetni zalohy jedina castka (mensi ze
 * zbytku zalohy a castky faktury, ktera zbyva uhradit).
 */
public class DoporuceniBLImpl extends AbstractKOdpoctuBLImpl<Doporuceni> {

    private DoklFak zaloha;
    private Double[] castkyOdpocet;

    public DoporuceniBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    public void setFaktura(DoklFak faktura) {
        // The invoice is stored through the inherited setDoklad, and radky() reads it back with
        // getDoklad().
        setDoklad(faktura, null);
    }

    public void setZaloha(DoklFak zaloha) {
        this.zaloha = zaloha;
    }

    /**
     * @param castkyOdpocet castky zalohy k odpoctu ve tvaru {@code ZalohaKOdpoctu#getCastkyOdpocet()}
     */
    public void setCastkyOdpocet(Double[] castkyOdpocet) {
        this.castkyOdpocet = castkyOdpocet;
    }

    @Override
    protected List<Doporuceni> radky() throws WSDaoException {
        List<Doporuceni> rows = new ArrayList<>();
        DoklFak faktura = getDoklad();
        if (faktura == null || zaloha == null || castkyOdpocet == null) {
            return rows;
        }
        // Foreign currency applies only when the invoice has a currency and the accounting project
        // marks its code as foreign. This decides which remaining-to-pay total bounds the
        // single-row case.
        boolean cizi = faktura.getMena() != null && getUctoProject().isCiziMena(faktura.getMena().getKod());
        // A one-element array is the non-accounting advance case: one exempt-rate row, bounded by
        // the invoice's remaining amount in the matching currency and floored at zero. For
        // example, 500 left on the advance and 300 left on the invoice give 300; a negative
        // remainder gives 0.
        if (castkyOdpocet.length == 1) {
            double castka = Math.max(0, Math.min(castkyOdpocet[0], cizi ? faktura.getJuhSumMen() : faktura.getJuhSum()));
            rows.add(new Doporuceni(1, DphCalculatorUtil.DPH_OSV, 0, castka, 0, castka));
            return rows;
        }
        // Otherwise indices 0, 3, 6 and 9 hold the exempt, reduced, basic and second reduced
        // totals. Each is clamped to the invoice's total in that rate and floored at zero. Rows 2
        // to 4 then read base, VAT and total back from the calculator after the clamping.
        MultiDphCalculator d = castky(faktura);
        d.setOsv(Math.max(0, Math.min(castkyOdpocet[0], d.getOsv())));
        d.setCelkSniz(Math.max(0, Math.min(castkyOdpocet[3], d.getCelkSniz())), true);
        d.setCelkZakl(Math.max(0, Math.min(castkyOdpocet[6], d.getCelkZakl())), true);
        d.setCelkSniz2(Math.max(0, Math.min(castkyOdpocet[9], d.getCelkSniz2())), true);
        rows.add(new Doporuceni(1, DphCalculatorUtil.DPH_OSV, 0, d.getOsv(), 0, d.getOsv()));
        // For the rated rows, the third constructor argument comes from indices 11, 10 and 12; the
        // exempt row passes 0 there.
        rows.add(new Doporuceni(2, DphCalculatorUtil.DPH_SNIZ, castkyOdpocet[11], d.getZklSniz(), d.getDphSniz(), d.getCelkSniz()));
        rows.add(new Doporuceni(3, DphCalculatorUtil.DPH_ZAKL, castkyOdpocet[10], d.getZklZakl(), d.getDphZakl(), d.getCelkZakl()));
        rows.add(new Doporuceni(4, DphCalculatorUtil.DPH_SNIZ2, castkyOdpocet[12], d.getZklSniz2(), d.getDphSniz2(), d.getCelkSniz2()));
        return rows;
    }
}
