/*
 * Builds the monthly employer report objects from three lists of employment records: regular,
 * corrective and cancelling. It makes one JmhzVykaz per non-empty list, and each report holds one
 * item per record with its GUID, person code, kind letter and the record's wage amounts summed for
 * the month. The constructor fixes the submission GUID and seeds an MhGuidGenerator with it, so
 * every item GUID derives from that one submission.
 */
package cz.talretro.reports;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.service.mzdy.MhGuidGenerator;
import cz.talretro.service.mzdy.impl.MzdSlozBLImpl;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.vo.mzdy.AktualMzdy;
import cz.talretro.vo.mzdy.HlavPodaniJmhz;
import cz.talretro.vo.mzdy.PracPom;
import cz.talretro.vo.nast.Nastaveni;
import cz.talretro.vo.reports.jmhz.JmhzVykaz;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Sestavi vykazy jednotneho mesicniho hlaseni zamestnavatele za mesic: jeden vykaz za kazdy druh
 * vet (radne, opravne, storno), ktery ma pracovni pomery. Opravne podani ma GUID opravovaneho
 * podani, ostatni nove.
 */
public class JmhzDataHelper {

    /** Nastaveni firmy s variabilnim symbolem zamestnavatele u OSSZ. */
    public static final String OSSZ_VS = "mzdy.osszVs";

    private final int rok;
    private final int mesic;
    private final String typPodaniK;
    private final List<PracPom> radne, opravne, storno;
    private final WSValueObjectBL<?> bl;
    private final String guidMh;
    private final MhGuidGenerator guidGenerator;
    /**
     * Read once per helper, so every report this helper builds and getDatumVyplneni carry the same
     * instant.
     */
    private final Calendar datumVyplneni = WSCalendarUtil.getActualCalendarTime();

    /**
     * @param nejsouPraceOsvcZk v obdobi nejsou prace osob samostatne vydelecne cinnych (do hlaseni se
     *            nezapisuji)
     * @param hlavPodani opravovane podani; null u radneho
     */
    public JmhzDataHelper(int rok, int mesic, String typPodaniK, List<PracPom> radne, List<PracPom> opravne,
            List<PracPom> storno, WSValueObjectBL<?> bl, boolean nejsouPraceOsvcZk, HlavPodaniJmhz hlavPodani) {
        this.rok = rok;
        this.mesic = mesic;
        this.typPodaniK = typPodaniK;
        this.radne = radne;
        this.opravne = opravne;
        this.storno = storno;
        this.bl = bl;
        // A correction reuses the GUID of the corrected submission; otherwise a fresh random UUID
        // starts a new submission.
        this.guidMh = hlavPodani != null ? hlavPodani.getGuid() : UUID.randomUUID().toString();
        this.guidGenerator = new MhGuidGenerator(guidMh);
    }

    /**
     * @return variabilni symbol zamestnavatele u OSSZ z nastaveni firmy; null bez nastaveni
     */
    public static String getOsszVs(MzdSlozBLImpl mzdSlozBL, int rok, int mesic) {
        return mzdSlozBL.getUctoProject().getDbSettingHelper().getValueString(OSSZ_VS);
    }

    public List<JmhzVykaz> createVykazMh(JmhzBuildOptions options) throws WSBusinessException {
        // The cast requires bl to be a UctoBLImpl; any other implementation fails here with
        // ClassCastException before any check runs.
        UctoBLImpl<?> ucto = (UctoBLImpl<?>) bl;
        String varSym = ucto.getUctoProject().getDbSettingHelper().getValueString(OSSZ_VS);
        // Without skipSpChecks, a null, empty or whitespace-only symbol stops the build; with it,
        // reports carry varSym as read, possibly null.
        if (!options.isSkipSpChecks() && (varSym == null || varSym.trim().isEmpty())) {
            throw new WSBusinessException(bl.getMessage("mzdyJmhzChybiVsOssz",
                    "Není nastaven variabilní symbol zaměstnavatele u OSSZ."));
        }
        Nastaveni nastaveni = ucto.getUctoProject().getNastaveni();
        List<JmhzVykaz> vykazy = new ArrayList<>();
        // Kind letters pair by index with the lists below (R with radne, O with opravne, S with
        // storno), so the result holds zero to three reports in that order. List.of rejects null
        // elements, so all three lists must be non-null.
        String[] druhy = {"R", "O", "S"};
        List<List<PracPom>> skupiny = List.of(radne, opravne, storno);
        for (int i = 0; i < druhy.length; i++) {
            if (skupiny.get(i).isEmpty()) {
                continue;
            }
            JmhzVykaz vykaz = new JmhzVykaz(guidMh, rok, mesic, typPodaniK, varSym, datumVyplneni,
                    nastaveni != null ? nastaveni.getIc() : null, nastaveni != null ? nastaveni.getNazFirmy() : null);
            for (PracPom pp : skupiny.get(i)) {
                // Unless input validation is skipped, one record without a person aborts the whole
                // build; when it is skipped, the item gets a null person code.
                if (!options.isSkipInputValidation() && pp.getOsoba() == null) {
                    throw new WSBusinessException(bl.getMessage("mzdyJmhzPracPomBezOsoby",
                            "Pracovní poměr %p nemá osobu.", new Object[] {pp.getId()}));
                }
                vykaz.getPolozky().add(new JmhzVykaz.Polozka(guidGenerator.getGuidPracPom(pp),
                        pp.getOsoba() != null ? pp.getOsoba().getKod() : null, druhy[i], mzda(pp)));
            }
            vykazy.add(vykaz);
        }
        return vykazy;
    }

    /**
     * @return soucty castek mezd pracovniho pomeru za mesic vykazu v poradi {@link JmhzVykaz.Polozka#MZDA}
     */
    @SuppressWarnings("unchecked")
    private double[] mzda(PracPom pp) throws WSDaoException {
        // One slot per wage column named in Polozka.MZDA. Every AktualMzdy row for this record,
        // year and month adds its castky() values slot by slot: two rows with first amounts 1000
        // and 500 give 1500. With no rows, all slots stay zero. Each castky() array must be at
        // least as long as MZDA.
        double[] s = new double[JmhzVykaz.Polozka.MZDA.length];
        for (AktualMzdy m : ((WSValueObjectBL<AktualMzdy>) bl.getVoBL(58120)).readTO(WSFilters.and(
                WSFilters.eq("pracPom.id", pp.getId()), WSFilters.eq("rok", rok), WSFilters.eq("mesic", mesic)))) {
            for (int i = 0; i < s.length; i++) {
                s[i] += m.castky()[i];
            }
        }
        return s;
    }

    public MhGuidGenerator getGuidGenerator() {
        return guidGenerator;
    }

    public String getGuidMh() {
        return guidMh;
    }

    public Calendar getDatumVyplneni() {
        return datumVyplneni;
    }
}
