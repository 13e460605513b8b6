package cz.talretro.service.dok.impl.parovani;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.dok.impl.DoklIntBLImpl;
import cz.talretro.service.nast.impl.UcetniObdobiBLImpl;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.ucto.Kurz;
import cz.talretro.vo.ucto.Mena;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Revaluation of foreign-currency items at the end of the current accounting period: unpaid
 * issued and received invoices and bank accounts and cash desks in a foreign currency are
 * revalued at the rates valid on the period's last day.
 */
public class PreceneniHelper {

    private static final int[] FORMY_FAKTUR = {8002, 11002};
    private static final int FORM_BSP = 30022;
    private static final int FORM_KURZ = 20019;

    private final UcetniObdobiBLImpl obdobiBL;
    private final String tuzemskaMena;

    public PreceneniHelper(UcetniObdobiBLImpl obdobiBL) {
        this.obdobiBL = obdobiBL;
        // The home currency follows the current legislation country. Every other currency code
        // counts as foreign.
        this.tuzemskaMena = DoklIntBLImpl.tuzemskaMena(obdobiBL.getCurrentLegislationCountryCode());
    }

    /**
     * @return the day of the revaluation: the last day of the current accounting period
     */
    public Calendar getDatumPreceneni() {
        return obdobiBL.getUctoProject().getUcetniObdobi().getPlatiDoData();
    }

    /**
     * @return ids of the invoices issued up to the revaluation day in a foreign currency that are
     *         not cancelled and not fully paid
     */
    public ArrayList<Integer> findAllNeuhrazeneDoklFakVCiziMene() throws WSDaoException {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int formId : FORMY_FAKTUR) {
            for (Object o : obdobiBL.getVoBL(formId).readTO(WSFilters.and(WSFilters.isNotNull("mena"),
                    WSFilters.le("datVyst", getDatumPreceneni()), WSFilters.eq("storno", false)))) {
                DoklFak faktura = (DoklFak) o;
                if (isCizi(faktura.getMena()) && !"stavUhr.uhrazeno".equals(faktura.getStavUhrK())
                        && !"stavUhr.uhrazenoRucne".equals(faktura.getStavUhrK())) {
                    ids.add(faktura.getId());
                }
            }
        }
        return ids;
    }

    /**
     * @return bank accounts and cash desks kept in a foreign currency
     */
    public List<Bsp> findAllBanAPokKPreceneni() throws WSDaoException {
        List<Bsp> result = new ArrayList<>();
        for (Object o : obdobiBL.getVoBL(FORM_BSP).readTO(WSFilters.and(WSFilters.in("modul", List.of("BAN", "POK")),
                WSFilters.isNotNull("mena")))) {
            if (isCizi(((Bsp) o).getMena())) {
                result.add((Bsp) o);
            }
        }
        return result;
    }

    /**
     * @return the foreign currencies of the invoices and accounts, by code
     */
    public Map<String, Mena> getAllMeny(List<Integer> doklFakIds, List<Bsp> banAPok) throws WSDaoException {
        Map<String, Mena> meny = new TreeMap<>();
        for (Integer id : doklFakIds) {
            Mena mena = findFaktura(id).getMena();
            meny.put(mena.getKod(), mena);
        }
        for (Bsp bsp : banAPok) {
            meny.put(bsp.getMena().getKod(), bsp.getMena());
        }
        return meny;
    }

    /**
     * Rates of the currencies for the revaluation day, not saved: a rate given by the user wins,
     * else the stored rate of that day; a currency with neither gets a rate of 0.
     */
    public List<Kurz> getKurzyProPreceneniNoSave(Collection<Mena> meny, List<SimpleKurz> zadaneKurzy) throws WSDaoException {
        List<Kurz> kurzy = new ArrayList<>();
        for (Mena mena : meny) {
            // Only a rate valid exactly from the revaluation day is found. An older rate is not
            // used.
            Kurz kurz = (Kurz) obdobiBL.getVoBL(FORM_KURZ).findFirstTO(WSFilters.and(WSFilters.eq("mena", mena),
                    WSFilters.eq("platiOdData", getDatumPreceneni())));
            SimpleKurz zadany = zadaneKurzy.stream().filter(k -> mena.getKod().equals(k.getMenaKod())).findFirst().orElse(null);
            // A rate given by the user replaces the stored one. A currency with neither gets a
            // rate of 0 and an amount of 1, which getMenyBezKurzu then reports.
            if (kurz == null || zadany != null) {
                Kurz novy = new Kurz();
                novy.setMena(mena);
                novy.setPlatiOdData(getDatumPreceneni());
                novy.setKurz(zadany != null ? zadany.getKurz() : 0);
                novy.setKurzMnozstvi(zadany != null ? zadany.getKurzMnozstvi() : 1);
                kurz = novy;
            }
            kurzy.add(kurz);
        }
        return kurzy;
    }

    /**
     * @return the currencies whose rate is missing (0)
     */
    public List<Mena> getMenyBezKurzu(List<Kurz> kurzy) {
        List<Mena> meny = new ArrayList<>();
        for (Kurz kurz : kurzy) {
            // A currency with a zero or negative amount counts as having no rate too.
            if (kurz.getKurz() <= 0 || kurz.getKurzMnozstvi() <= 0) {
                meny.add(kurz.getMena());
            }
        }
        return meny;
    }

    /**
     * @return the stored rates of the revaluation day of every currency that needs revaluation
     */
    public List<Kurz> getVsechnyKurzyProPreceneni() throws WSDaoException {
        // No user rates are passed, so currencies without a stored rate for the day come back as 0
        // and are removed.
        List<Kurz> kurzy = getKurzyProPreceneniNoSave(
                getAllMeny(findAllNeuhrazeneDoklFakVCiziMene(), findAllBanAPokKPreceneni()).values(), new ArrayList<>());
        kurzy.removeIf(k -> k.getKurz() <= 0);
        return kurzy;
    }

    /**
     * Forms are searched in order, and the first one holding the id wins.
     */
    private DoklFak findFaktura(int id) throws WSDaoException {
        for (int formId : FORMY_FAKTUR) {
            DoklFak faktura = (DoklFak) obdobiBL.getVoBL(formId).findByPk(id);
            if (faktura != null) {
                return faktura;
            }
        }
        throw new WSDaoException("Faktura " + id + " neexistuje");
    }

    private boolean isCizi(Mena mena) {
        return mena != null && !tuzemskaMena.equals(mena.getKod());
    }

    /**
     * A rate the user gave for one currency: its code, the rate and the amount of the currency the
     * rate is for.
     */
    public static class SimpleKurz {

        private final String menaKod;
        private double kurz;
        private double kurzMnozstvi;

        public SimpleKurz(String menaKod, double kurz, double kurzMnozstvi) {
            this.menaKod = menaKod;
            this.kurz = kurz;
            this.kurzMnozstvi = kurzMnozstvi;
        }

        public String getMenaKod() {
            return menaKod;
        }

        public double getKurz() {
            return kurz;
        }

        public void setKurz(double kurz) {
            this.kurz = kurz;
        }

        public double getKurzMnozstvi() {
            return kurzMnozstvi;
        }

        public void setKurzMnozstvi(double kurzMnozstvi) {
            this.kurzMnozstvi = kurzMnozstvi;
        }
    }
}
