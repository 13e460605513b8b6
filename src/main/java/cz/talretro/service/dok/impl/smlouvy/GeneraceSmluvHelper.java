/*
 * Creates invoices from contracts for a generation day and collects per-contract errors in
 * errorList, which keeps growing for the helper's lifetime. generujFaktury opens a service for the
 * contract form, picks the contracts whose next period has begun, and runs generuj for each one in
 * a separate business task. generuj saves the invoice header, adds items from the contract's
 * non-external items, sets the totals, and then moves the contract's last generated period
 * forward. A business error in one contract is caught and added to errorList with the contract
 * code, and the loop goes on.
 */
package cz.talretro.service.dok.impl.smlouvy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cz.talretro.WSApplicationException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.DoklFakBLImpl;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.dok.impl.PolDoklBLImpl;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.util.DphCalculatorUtil;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.Doklad;
import cz.talretro.vo.dok.PolDokl;
import cz.talretro.vo.dok.PolFak;
import cz.talretro.vo.dok.PolSmlouvy;
import cz.talretro.vo.dok.Rada;
import cz.talretro.vo.dok.Smlouva;

/**
 * Generovani faktur ze smluv: smlouva, ktera ke dni generovani plati a jejiz dalsi obdobi (po
 * poslednim vygenerovanem o periodu smlouvy, jinak od zacatku platnosti) uz zacalo, dostane
 * fakturu typu dokladu smlouvy s jejimi polozkami za toto obdobi. Chyba jedne smlouvy se zapise
 * do seznamu chyb a generuje se dal.
 */
public class GeneraceSmluvHelper {

    private static final Logger LOG = LoggerFactory.getLogger(GeneraceSmluvHelper.class);
    private static final int FORM_POL_SMLOUVY = 4103;

    private final UctoProject project;
    private final String operace;
    /**
     * Never cleared, so repeated calls on one helper append to the same list.
     */
    private final List<String> errorList = new ArrayList<>();

    /**
     * @param operace operace zurnalu smluv, pod kterou se generuje
     */
    public GeneraceSmluvHelper(UctoProject project, String operace) {
        this.project = project;
        this.operace = operace;
    }

    public List<String> getErrorList() {
        return errorList;
    }

    /**
     * @param smlouvyIds smlouvy; {@code null} = vsechny smlouvy evidence
     * @return vygenerovane faktury
     */
    @SuppressWarnings("unchecked")
    public List<Doklad> generujFaktury(Calendar datGener, List<Integer> smlouvyIds, int formId) throws WSApplicationException {
        List<Doklad> result = new ArrayList<>();
        // The service is closed when generation ends, including when an exception is thrown.
        try (WSBaseService service = new WSBaseService(formId, null, project)) {
            WSValueObjectBL<Smlouva> bl = (WSValueObjectBL<Smlouva>) service.getMasterVoBL();
            for (Smlouva s : smlouvyIds == null ? bl.readAll() : bl.readTO(WSFilters.in("id", smlouvyIds))) {
                Calendar obdobi = dalsiObdobi(s);
                // Skips a contract whose next period starts after the generation day, or whose end
                // date lies before that period start.
                if (obdobi.after(datGener) || s.getPlatiDo() != null && s.getPlatiDo().before(obdobi)) {
                    continue;
                }
                try {
                    // rollback chybne smlouvy vyprazdni sezeni, smlouva se proto nacte znovu v transakci
                    result.add(bl.doBusinessTask(() -> generuj(service, bl, bl.findByPkStrict(s.getId()), obdobi, datGener)));
                } catch (WSBusinessException e) {
                    // Only business errors are caught per contract; the message is prefixed with
                    // the contract code.
                    errorList.add(s.getKod() + ": " + e.getMessage());
                }
            }
        } catch (WSBusinessException e) {
            // A business error outside the per-contract block is rethrown as an application
            // exception.
            throw new WSApplicationException(e.getMessage(), e);
        }
        LOG.info("{}: vygenerovano {} faktur, {} chyb", operace, result.size(), errorList.size());
        return result;
    }

    private static Calendar dalsiObdobi(Smlouva s) {
        // The base is the last generated period, else the start of validity, else now; it is
        // cloned so that adding months leaves the contract's own Calendar unchanged.
        Calendar c = (Calendar) (s.getDatPoslGener() != null ? s.getDatPoslGener()
                : s.getPlatiOd() != null ? s.getPlatiOd() : Calendar.getInstance()).clone();
        if (s.getDatPoslGener() != null) {
            // Only after a first generation does the period advance by the contract's period in
            // months, at least 1; e.g. last period in month 1 with period 3 gives month 4, and
            // period 0 gives month 2.
            c.add(Calendar.MONTH, Math.max(1, s.getPeriodaMesicu()));
        }
        return c;
    }

    @SuppressWarnings("unchecked")
    private DoklFak generuj(WSBaseService service, WSValueObjectBL<Smlouva> bl, Smlouva s, Calendar obdobi,
            Calendar datGener) throws WSBusinessException {
        // A contract without a document type or firm fails its task.
        if (s.getTypDokl() == null || s.getFirma() == null) {
            throw new WSBusinessException(bl.getMessage("smlouvaBezTypuDokladu", "Smlouva nemá typ dokladu nebo firmu."));
        }
        String modul = s.getTypDokl().getModul();
        int fakForm = DokladBLImpl.findFormId(DoklFak.class.getName(), modul, 8002);
        DoklFakBLImpl fakBL = (DoklFakBLImpl) service.getVoBL(fakForm);
        // The FAP module is an issue movement and any other module a receipt; the numbering series
        // is then chosen by that movement.
        String typPohybu = "FAP".equals(modul) ? "typPohybu.vydej" : "typPohybu.prijem";
        Rada rada = "typPohybu.prijem".equals(typPohybu) ? s.getTypDokl().getRadaPrijem() : s.getTypDokl().getRadaVydej();
        if (rada == null) {
            throw new WSBusinessException(bl.getMessage("typDoklBezRady", "Typ dokladu %p nemá dokladovou řadu.",
                    s.getTypDokl().getKod()));
        }
        DoklFak fak = fakBL.newVoInstance();
        WSValueObjectBLImpl<DoklFak>.VoAccessor d = fakBL.new VoAccessor();
        d.setValue(fak, "modul", modul);
        d.setValue(fak, "typDokl", s.getTypDokl());
        d.setValue(fak, "typPohybuK", typPohybu);
        d.setValue(fak, "firma", s.getFirma());
        d.setValue(fak, "datVyst", datGener);
        // The invoice gets a code from the series and is saved before any items are created.
        d.setValue(fak, "kod", fakBL.pridelKod(rada));
        fakBL.update(fak);

        PolDoklBLImpl<PolDokl> polBL = (PolDoklBLImpl<PolDokl>) service.getVoBL(DokladBLImpl.findFormId(PolFak.class.getName(), modul, fakForm));
        WSValueObjectBLImpl<PolDokl>.VoAccessor p = polBL.new VoAccessor();
        double celkem = 0;
        int cisRad = 0;
        for (PolSmlouvy ps : ((WSValueObjectBL<PolSmlouvy>) service.getVoBL(FORM_POL_SMLOUVY))
                .readTO(WSFilters.and(WSFilters.eq("smlouva", s), WSFilters.eq("externi", false)))) {
            // E.g. quantity 2 at 1000 with rate 21 gives base 2000, VAT 420 and an item total of
            // 2420.
            double zaklad = DphCalculatorUtil.round(ps.getMnozMj() * ps.getCenaMj());
            double dph = DphCalculatorUtil.round(zaklad * ps.getSzbDph() / 100);
            PolDokl pol = polBL.newVoInstance();
            p.setValue(pol, "doklFak", fak);
            p.setValue(pol, "modul", modul);
            // Item order numbers start at 1.
            p.setValue(pol, "cisRad", ++cisRad);
            p.setValue(pol, "nazev", ps.getNazev());
            p.setValue(pol, "mnozMj", ps.getMnozMj());
            p.setValue(pol, "szbDph", ps.getSzbDph());
            p.setValue(pol, "typSzbDphK", ps.getTypSzbDphK());
            p.setValue(pol, "sumZkl", zaklad);
            p.setValue(pol, "sumDph", dph);
            p.setValue(pol, "sumCelkem", zaklad + dph);
            polBL.update(pol);
            celkem += zaklad + dph;
        }
        // The invoice total and remaining amount both get the rounded sum of the item totals,
        // which is 0 when there are no items.
        d.setValue(fak, "sumCelkem", DphCalculatorUtil.round(celkem));
        d.setValue(fak, "juhSum", DphCalculatorUtil.round(celkem));
        fakBL.update(fak);
        // Stores the period start, not the generation day, so the next period counts from it.
        s.setDatPoslGener(obdobi);
        bl.update(s);
        return fak;
    }
}
