/*
 * Builds and finds the invoice items that deduct a deposit invoice or an advance tax document, and
 * prepares advance tax documents for payments of deposits. Deduction items are created unsaved,
 * with amounts negated and converted at the invoice's rate, and are wrapped in PolozkaOdpoctu with
 * the link type ODPOCET_ZALOHY or ODPOCET_ZDD. Lookups first read document links through the link
 * BL, then load the linked documents or items through BL objects reached from the DokladBLImpl
 * given to the constructor. Every method depends on that object.
 */
package cz.talretro.service.dok.impl.parovani;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.dok.impl.PolDoklBLImpl;
import cz.talretro.service.dok.impl.VazbaDoklBLImpl;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.util.DphCalculatorUtil;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.dok.PolDokl;
import cz.talretro.vo.dok.DokladAbstract;
import cz.talretro.vo.dok.PolFak;
import cz.talretro.vo.dok.Rada;
import cz.talretro.vo.dok.TypDokl;
import cz.talretro.vo.dok.VazbaDokl;

/**
 * Odpocty zaloh a zalohovych danovych dokladu (ZDD) z faktur: polozky faktury, ktere zalohu
 * odpocitaji (zaporne castky s odkazem na zalohu), a jejich vyhledani.
 */
public class ParovaniZalohHelper {

    /**
     * Link type codes; the two public ones are attached to the deduction items created here, and
     * either can be passed to findOdpoctyZalohy.
     */
    public static final String ODPOCET_ZALOHY = "typVazbyDokl.odpocetZALOHY";
    public static final String ODPOCET_ZDD = "typVazbyDokl.odpocetZDD";
    /**
     * Private link types: a payment-to-deposit link, where the deposit is side A and the payment
     * side B, and the link that marks a payment already covered by an advance tax document.
     */
    private static final String UHRADA_ZALOHY = "typVazbyDokl.uhradaZALOHY";
    private static final String VAZBA_ZDD = "typVazbyDokl.vazbaZDD";
    /**
     * Form ids passed to getVoBL to obtain the link BL and the invoice BL.
     */
    private static final int FORM_VAZBA_DOKL = 30003;
    private static final int FORM_DOKL_FAK = 30054;

    /**
     * Source of every BL object, message and form info used here.
     */
    private final DokladBLImpl doklBL;

    public ParovaniZalohHelper(DokladBLImpl doklBL) {
        this.doklBL = doklBL;
    }

    /**
     * @return ulozene polozky faktur, ktere doklad odpocitaji vazbou daneho typu
     */
    public List<PolFak> findOdpoctyZalohy(DoklFak zaloha, String typVazbyDoklK) throws WSDaoException {
        // Collects the B-side ids of links of the given type whose A side is the deposit; these
        // are the invoices that deduct it.
        List<Integer> faktury = new ArrayList<>();
        VazbaDoklBLImpl vazbyBL = (VazbaDoklBLImpl) doklBL.getVoBL(FORM_VAZBA_DOKL);
        for (VazbaDokl v : vazbyBL.readTO(WSFilters.and(WSFilters.eq("typVazbyDoklK", typVazbyDoklK),
                VazbaDoklBLImpl.stranaVazby(zaloha, "A")))) {
            faktury.add(v.getIdDoklB());
        }
        List<PolFak> result = new ArrayList<>();
        // With no linked invoice, the item query is skipped and an empty list is returned.
        if (faktury.isEmpty()) {
            return result;
        }
        // Reads the items of the deposit's module that point at the deposit in odpocetZaloha and
        // belong to one of the linked invoices; each one is cast to PolFak.
        for (PolDokl p : polBL(zaloha.getModul()).readTO(WSFilters.and(WSFilters.eq("odpocetZaloha", zaloha),
                WSFilters.in("doklFak.id", faktury)))) {
            result.add((PolFak) p);
        }
        return result;
    }

    /**
     * @return soucet zadanych castek (prazdne se nepocitaji)
     */
    public double sumCastkaOdpocet(Double[] castky) {
        // A null entry adds 0 and an empty array gives 0; a null array throws NullPointerException
        // in the loop.
        double suma = 0;
        for (Double c : castky) {
            suma += c == null ? 0 : c;
        }
        return suma;
    }

    /**
     * Polozka odpoctu neucetni zalohove faktury: cela castka bez DPH (osvobozeno) v mene zalohy.
     */
    public PolozkaOdpoctu createPolFakFromZaloha(DoklFak faktura, DoklFak zaloha, double castka) throws WSBusinessException {
        // A single VAT-exempt row with rate 0, base equal to the amount and no VAT; e.g. amount
        // 500 on a domestic invoice gives sumZkl and sumCelkem of -500 and sumDph of 0.
        PolFak pol = novaPolozka(faktura, zaloha, DphCalculatorUtil.DPH_OSV, 0, castka, 0, castka);
        return new PolozkaOdpoctu(pol, ODPOCET_ZALOHY);
    }

    /**
     * Polozky odpoctu ZDD: jedna za kazdou sazbu s nenulovou castkou, zaklad a DPH podle
     * kalkulatoru (v mene zalohy).
     */
    public List<PolozkaOdpoctu> createPolFakFromZdd(DoklFak faktura, DoklFak zdd, DphCalculatorUtil.MultiDphCalculator dphCalc)
            throws WSBusinessException {
        List<PolozkaOdpoctu> result = new ArrayList<>();
        // One row per VAT class, holding the type code, rate, base, VAT and total read from the
        // calculator; the exempt row has rate 0 and no VAT.
        Object[][] sazby = {
                {DphCalculatorUtil.DPH_OSV, 0d, dphCalc.getOsv(), 0d, dphCalc.getOsv()},
                {DphCalculatorUtil.DPH_SNIZ, dphCalc.getDphSnizProc(), dphCalc.getZklSniz(), dphCalc.getDphSniz(), dphCalc.getCelkSniz()},
                {DphCalculatorUtil.DPH_ZAKL, dphCalc.getDphZaklProc(), dphCalc.getZklZakl(), dphCalc.getDphZakl(), dphCalc.getCelkZakl()},
                {DphCalculatorUtil.DPH_SNIZ2, dphCalc.getDphSniz2Proc(), dphCalc.getZklSniz2(), dphCalc.getDphSniz2(), dphCalc.getCelkSniz2()}};
        for (Object[] s : sazby) {
            // Classes with a zero total are skipped, so a document taxed at a single rate yields
            // one item.
            if ((Double) s[4] != 0) {
                // The calculator's rate is multiplied by 100 before it is stored, so 0.21 is
                // stored as 21.
                result.add(new PolozkaOdpoctu(novaPolozka(faktura, zdd, (String) s[0], (Double) s[1] * 100,
                        (Double) s[2], (Double) s[3], (Double) s[4]), ODPOCET_ZDD));
            }
        }
        return result;
    }

    private PolFak novaPolozka(DoklFak faktura, DoklFak zaloha, String typSzbDphK, double szbDph, double zaklad,
            double dph, double celkem) throws WSBusinessException {
        // The item BL is chosen by the invoice's module.
        PolDoklBLImpl<PolDokl> polBL = polBL(faktura.getModul());
        WSValueObjectBLImpl<PolDokl>.VoAccessor p = polBL.new VoAccessor();
        PolFak pol = (PolFak) polBL.newVoInstance();
        // The invoice counts as foreign-currency only when it has a currency and a nonzero foreign
        // total; otherwise the rate is 1 and the foreign amount is stored as 0.
        boolean cizi = faktura.getMena() != null && faktura.getSumCelkemMen() != 0;
        double kurz = cizi ? faktura.getKurzZaJednotku() : 1;
        p.setValue(pol, "doklFak", faktura);
        p.setValue(pol, "modul", faktura.getModul());
        p.setValue(pol, "odpocetZaloha", zaloha);
        p.setValue(pol, "nazev", doklBL.getMessage("odpocetZalohyNazev", "Odpočet %p", zaloha.getKod()));
        p.setValue(pol, "mnozMj", 1d);
        p.setValue(pol, "typSzbDphK", typSzbDphK);
        p.setValue(pol, "szbDph", szbDph);
        // Amounts are negated so the item reduces the invoice, then multiplied by the rate and
        // rounded; e.g. a total of 100 at rate 25 gives sumCelkem -2500 and sumCelkemMen -100.
        p.setValue(pol, "sumZkl", DphCalculatorUtil.round(-zaklad * kurz));
        p.setValue(pol, "sumDph", DphCalculatorUtil.round(-dph * kurz));
        p.setValue(pol, "sumCelkem", DphCalculatorUtil.round(-celkem * kurz));
        p.setValue(pol, "sumCelkemMen", cizi ? -celkem : 0d);
        return pol;
    }

    private PolDoklBLImpl<PolDokl> polBL(String modul) {
        // Resolves the PolFak form id for the module relative to this BL's own form id.
        return (PolDoklBLImpl<PolDokl>) doklBL.getVoBL(DokladBLImpl.findFormId(PolFak.class.getName(), modul, doklBL.getFormInfo().getId()));
    }

    /**
     * Uhrady modulu (banka, pokladna), ktere hradi zalohy firmy zalohoveho danoveho dokladu a
     * jeste nemaji vazbu na ZDD, s vazbami uhrady na zalohy a zalohami.
     */
    public Map<DoklInt, Map<VazbaDokl, DoklFak>> findZddReadyZalohyProDoklad(DoklFak zdd, String modul, int formId)
            throws WSDaoException {
        // A null payment id leaves the search open to every payment of the module.
        return findZddReady(zdd, modul, formId, null);
    }

    /**
     * Jako {@link #findZddReadyZalohyProDoklad}, jen pro jednu uhradu.
     *
     * @return vazby uhrady na zalohy a zalohy; {@code null}, kdyz uhrada zadnou vhodnou zalohu nehradi
     */
    public Map<VazbaDokl, DoklFak> findZddReadyZalohyProDokladPodleUhradaId(DoklFak zdd, String modul, int formId,
            int doklIntId) throws WSDaoException {
        Map<DoklInt, Map<VazbaDokl, DoklFak>> r = findZddReady(zdd, modul, formId, doklIntId);
        // Returns the deposit map of the first payment in read order.
        return r.isEmpty() ? null : r.values().iterator().next();
    }

    private Map<DoklInt, Map<VazbaDokl, DoklFak>> findZddReady(DoklFak zdd, String modul, int formId, Integer doklIntId)
            throws WSDaoException {
        VazbaDoklBLImpl vazbyBL = (VazbaDoklBLImpl) doklBL.getVoBL(FORM_VAZBA_DOKL);
        DokladBLImpl fakBL = (DokladBLImpl) doklBL.getVoBL(FORM_DOKL_FAK);
        // Payments are loaded through the BL of the form id given by the caller.
        DokladBLImpl uhradyBL = (DokladBLImpl) doklBL.getVoBL(formId);
        Map<DoklInt, Map<VazbaDokl, DoklFak>> result = new LinkedHashMap<>();
        // andSkipNulls drops the payment-id condition when doklIntId is null; links are also
        // limited to payments of the given module.
        for (VazbaDokl v : vazbyBL.readTO(WSFilters.andSkipNulls(WSFilters.eq("typVazbyDoklK", UHRADA_ZALOHY),
                WSFilters.eq("modulB", modul), doklIntId != null ? WSFilters.eq("idDoklB", doklIntId) : null))) {
            DoklFak zaloha = (DoklFak) fakBL.findByPk(v.getIdDoklA());
            DoklInt uhrada = (DoklInt) uhradyBL.findByPk(v.getIdDoklB());
            // Skips a link when its deposit or payment does not load, when the advance tax
            // document has no firm or a firm other than the deposit's, or when existVazba reports
            // a VAZBA_ZDD link for the payment.
            if (zaloha == null || uhrada == null || zdd.getFirma() == null || !zdd.getFirma().equals(zaloha.getFirma())
                    || vazbyBL.existVazba(uhrada, false, VAZBA_ZDD)) {
                continue;
            }
            // Groups the links by payment in insertion order, so a payment of several deposits
            // gets one map with one entry per link.
            result.computeIfAbsent(uhrada, k -> new LinkedHashMap<>()).put(v, zaloha);
        }
        return result;
    }

    /**
     * Novy, neulozeny zalohovy danovy doklad k uhrade zalohy: modul, smer, firma, kurz a
     * variabilni symbol zalohy, datum uhrady, mena uhrady (u jedine zalohy v jine mene mena
     * zalohy), cleneni DPH zalohy jen u platce DPH.
     *
     * @param prenasetCisDosle prevzit cislo dosleho dokladu zalohy
     */
    public DoklFak createZDD(DoklInt uhrada, DoklFak zaloha, TypDokl typDokl, Rada rada, boolean platceDph,
            boolean ruzneMenyJednaKuJedne, boolean prenasetCisDosle) throws WSBusinessException {
        // The new document uses the BL of the deposit's own form.
        DokladBLImpl fakBL = (DokladBLImpl) doklBL.getVoBL(DokladBLImpl.getFormIdForVO(zaloha));
        DoklFak zdd = (DoklFak) fakBL.newVoInstance();
        WSValueObjectBLImpl<DokladAbstract>.VoAccessor d = fakBL.new VoAccessor();
        d.setValue(zdd, "modul", zaloha.getModul());
        d.setValue(zdd, "typDokl", typDokl);
        d.setValue(zdd, "typPohybuK", zaloha.getTypPohybuK());
        d.setValue(zdd, "firma", zaloha.getFirma());
        // With ruzneMenyJednaKuJedne set, the deposit's currency is taken, else the payment's; the
        // rate and rate amount always come from the deposit.
        d.setValue(zdd, "mena", ruzneMenyJednaKuJedne ? zaloha.getMena() : uhrada.getMena());
        d.setValue(zdd, "datVyst", uhrada.getDatumDokladu());
        d.setValue(zdd, "kurz", zaloha.getKurz());
        d.setValue(zdd, "kurzMnozstvi", zaloha.getKurzMnozstvi());
        d.setValue(zdd, "varSym", zaloha.getVarSym());
        // The received-document number is copied only when asked; otherwise it is set to null.
        d.setValue(zdd, "cisDosle", prenasetCisDosle ? zaloha.getCisDosle() : null);
        zdd.setRada(rada);
        // Non-VAT-payers get no VAT breakdown; the document is returned unsaved.
        zdd.setClenDph(platceDph ? zaloha.getClenDph() : null);
        return zdd;
    }
}
