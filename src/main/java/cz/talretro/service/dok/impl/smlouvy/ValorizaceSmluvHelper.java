/*
 * Raises the item prices of selected contracts by a percentage for a given year, and marks each
 * changed contract with that year so that a second run for the same year skips it. Contracts are
 * read before the business task starts, and all of them are then updated inside that one task,
 * unlike generation, where each contract has its own task.
 */
package cz.talretro.service.dok.impl.smlouvy;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.util.DphCalculatorUtil;
import cz.talretro.vo.dok.PolSmlouvy;
import cz.talretro.vo.dok.Smlouva;

/**
 * Valorizace smluv: ceny polozek smlouvy (vcetne externich) se zvysi o procento; kazda smlouva
 * se v jednom roce valorizuje nejvys jednou (rok posledni valorizace je na smlouve).
 */
public class ValorizaceSmluvHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ValorizaceSmluvHelper.class);
    private static final int FORM_POL_SMLOUVY = 4103;

    private final UctoProject project;

    public ValorizaceSmluvHelper(UctoProject project) {
        this.project = project;
    }

    /**
     * @param smlouvyIds smlouvy k valorizaci; {@code null} = vsechny smlouvy evidence
     * @return pocet valorizovanych smluv
     */
    @SuppressWarnings("unchecked")
    public int valorizujSmlouvy(int rok, List<Integer> smlouvyIds, int formId, double procento) throws WSBusinessException {
        try (WSBaseService service = new WSBaseService(formId, null, project)) {
            WSValueObjectBL<Smlouva> bl = (WSValueObjectBL<Smlouva>) service.getMasterVoBL();
            WSValueObjectBL<PolSmlouvy> polBL = (WSValueObjectBL<PolSmlouvy>) service.getVoBL(FORM_POL_SMLOUVY);
            // A null id list means every contract of the form.
            List<Smlouva> smlouvy = smlouvyIds == null ? bl.readAll() : bl.readTO(WSFilters.in("id", smlouvyIds));
            return bl.doBusinessTask(() -> {
                int pocet = 0;
                for (Smlouva s : smlouvy) {
                    // Skips contracts whose stored year is equal to or later than the requested
                    // one, so an earlier year cannot be applied after a later one.
                    if (s.getRokValorizace() != null && s.getRokValorizace() >= rok) {
                        continue;
                    }
                    for (PolSmlouvy p : polBL.readTO(WSFilters.eq("smlouva", s))) {
                        // External items are included; e.g. price 100 with 5 gives 105, and a
                        // negative percentage lowers the price.
                        p.setCenaMj(DphCalculatorUtil.round(p.getCenaMj() * (1 + procento / 100)));
                        polBL.update(p);
                    }
                    s.setRokValorizace(rok);
                    bl.update(s);
                    // Counted even when the contract has no items.
                    pocet++;
                }
                LOG.info("Valorizace smluv na rok {} o {} %: {} smluv", rok, procento, pocet);
                return pocet;
            });
        }
    }
}
