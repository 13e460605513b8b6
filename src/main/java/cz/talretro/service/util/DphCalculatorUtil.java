package cz.talretro.service.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.nast.impl.SazbaDphBLImpl;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.PolFak;
import cz.talretro.vo.nast.SazbaDph;

/**
 * Castky dokladu po sazbach DPH (osvobozeno, snizena, zakladni a druha snizena sazba) v domaci
 * i cizi mene. Z celkove castky sazby se DPH pocita shora (koeficientem) a zaokrouhluje na
 * haleare; cizi mena se na domaci prepocita kurzem za jednotku.
 */
public class DphCalculatorUtil {

    public static final String DPH_ZAKL = "typSzbDph.dphZakl";
    public static final String DPH_SNIZ = "typSzbDph.dphSniz";
    public static final String DPH_SNIZ2 = "typSzbDph.dphSniz2";
    public static final String DPH_OSV = "typSzbDph.dphOsv";
    private static final int FORM_SAZBA_DPH = 1003;

    private final MultiDphCalculator zaklMena;
    private final MultiDphCalculator ciziMena;
    /**
     * The default of 1 leaves domestic and foreign amounts equal until setKurz is called.
     */
    private double kurz = 1;

    /**
     * Sazby DPH zakladni, snizena a druha snizena v procentech.
     */
    public DphCalculatorUtil(double zakl, double sniz, double sniz2) {
        // Rates are stored as fractions, so 21 becomes 0.21. Both currencies use the same rates.
        zaklMena = new MultiDphCalculator(zakl / 100, sniz / 100, sniz2 / 100);
        ciziMena = new MultiDphCalculator(zakl / 100, sniz / 100, sniz2 / 100);
    }

    /**
     * Kalkulator se sazbami platnymi ke dni vystaveni dokladu a s castkami jeho polozek.
     */
    public static DphCalculatorUtil create(WSValueObjectBL<?> bl, DoklFak doklad) throws WSDaoException {
        Map<String, SazbaDph> sazby = ((SazbaDphBLImpl) bl.getVoBL(FORM_SAZBA_DPH)).findSazbyDph(doklad.getDatVyst());
        DphCalculatorUtil util = new DphCalculatorUtil(procento(sazby, DPH_ZAKL), procento(sazby, DPH_SNIZ),
                procento(sazby, DPH_SNIZ2));
        // The rate is per unit of currency, so applyKurz multiplies foreign amounts by it
        // directly.
        util.setKurz(doklad.getKurzZaJednotku());
        int polForm = DokladBLImpl.findFormId(PolFak.class.getName(), doklad.getModul(), DokladBLImpl.getFormIdForVO(doklad));
        // When the module has no item form, the calculator keeps its rates but holds no amounts.
        if (polForm == -1) {
            return util;
        }
        for (Object o : bl.getVoBL(polForm).readTO(WSFilters.eq("doklFak", doklad))) {
            PolFak pol = (PolFak) o;
            util.zaklMena.pricti(pol.getTypSzbDphK(), pol.getSumZkl(), pol.getSumDph());
            // The domestic side gets base and VAT as stored. The foreign side gets only the item
            // total, and the -1 makes pricti derive the VAT from it.
            util.ciziMena.pricti(pol.getTypSzbDphK(), pol.getSumCelkemMen(), -1);
        }
        return util;
    }

    private static double procento(Map<String, SazbaDph> sazby, String typ) {
        SazbaDph s = sazby.get(typ);
        // A rate type missing on that date counts as 0 %, so its VAT computes as zero.
        return s == null ? 0 : s.getSzbDph();
    }

    public void setKurz(double kurz) {
        this.kurz = kurz;
    }

    public MultiDphCalculator getMultiDphCalcProZaklMenu() {
        return zaklMena;
    }

    public MultiDphCalculator getMultiDphCalcProCiziMenu() {
        return ciziMena;
    }

    /**
     * Prepocita castky cizi meny kurzem do castek domaci meny.
     */
    public void applyKurz() {
        // Domestic amounts are replaced, not added to. Base and VAT are converted and rounded
        // separately, so their sum may differ by a haler from the converted total.
        zaklMena.osv = round(ciziMena.osv * kurz);
        for (int i = 0; i < 3; i++) {
            zaklMena.zkl[i] = round(ciziMena.zkl[i] * kurz);
            zaklMena.dph[i] = round(ciziMena.dph[i] * kurz);
        }
    }

    /**
     * @return castka zaokrouhlena na halere
     */
    public static double round(double castka) {
        // BigDecimal.valueOf goes through the double's decimal string, so 2.675 rounds to 2.68
        // rather than 2.67.
        return BigDecimal.valueOf(castka).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Castky jedne meny po sazbach: index 0 zakladni, 1 snizena, 2 druha snizena sazba.
     */
    public static class MultiDphCalculator {

        private static final int ZAKL = 0;
        private static final int SNIZ = 1;
        private static final int SNIZ2 = 2;

        private final double[] proc;
        private final double[] zkl = new double[3];
        private final double[] dph = new double[3];
        private double osv;

        /**
         * proc needs at least three entries, in index order ZAKL, SNIZ, SNIZ2.
         */
        MultiDphCalculator(double... proc) {
            this.proc = proc;
        }

        /**
         * Pricte castky polozky; zaporna DPH znamena, ze {@code zaklad} je celkova castka, ze
         * ktere se DPH dopocita.
         */
        void pricti(String typSzbDphK, double zaklad, double dan) {
            // Any other type code, null included, goes to exempt.
            int i = index(typSzbDphK);
            if (i < 0) {
                osv += zaklad;
            } else if (dan < 0) {
                // The item total is added to the rate's current total and the whole is split
                // again, so VAT is rounded once per rate, not once per item.
                setCelk(i, celk(i) + zaklad, true);
            } else {
                zkl[i] += zaklad;
                dph[i] += dan;
            }
        }

        private static int index(String typSzbDphK) {
            return DPH_ZAKL.equals(typSzbDphK) ? ZAKL : DPH_SNIZ.equals(typSzbDphK) ? SNIZ
                    : DPH_SNIZ2.equals(typSzbDphK) ? SNIZ2 : -1;
        }

        private double celk(int i) {
            return round(zkl[i] + dph[i]);
        }

        /**
         * @param sDph DPH se z celkove castky vypocte shora; jinak je cela castka zakladem bez DPH
         */
        private void setCelk(int i, double celk, boolean sDph) {
            // VAT is taken from the gross amount as total*p/(1+p): 121.00 at 0.21 gives 21.00 VAT
            // and a base of 100.00. The base is the remainder, so base plus VAT equals the total
            // rounded to halers.
            dph[i] = sDph ? round(celk * proc[i] / (1 + proc[i])) : 0;
            zkl[i] = round(celk - dph[i]);
        }

        public void setCelkZakl(double celk, boolean sDph) {
            setCelk(ZAKL, celk, sDph);
        }

        public void setCelkSniz(double celk, boolean sDph) {
            setCelk(SNIZ, celk, sDph);
        }

        public void setCelkSniz2(double celk, boolean sDph) {
            setCelk(SNIZ2, celk, sDph);
        }

        /**
         * Rozdeli celkovou castku do sazeb v pomeru jejich dosavadnich castek (bez castek vse do
         * zakladni sazby, u {@code sDph == false} bez DPH); zaokrouhlovaci rozdil jde do posledni
         * neprazdne sazby.
         */
        public void setCelkCelkem(double celkem, boolean sDph) {
            double puvodni = getCelkCelkem();
            // With nothing to scale, the whole amount goes to the standard rate and exempt is
            // cleared.
            if (puvodni == 0) {
                osv = 0;
                for (int i = 0; i < 3; i++) {
                    setCelk(i, i == ZAKL ? celkem : 0, sDph);
                }
                return;
            }
            // Every part is scaled by the same ratio: 100 exempt plus 121 standard, scaled to 442,
            // gives 200 plus 242.
            double pomer = celkem / puvodni;
            double[] celk = {celk(ZAKL) * pomer, celk(SNIZ) * pomer, celk(SNIZ2) * pomer};
            osv = round(osv * pomer);
            double zbytek = celkem - osv;
            int posledni = -1;
            for (int i = 0; i < 3; i++) {
                celk[i] = round(celk[i]);
                zbytek -= celk[i];
                if (celk[i] != 0) {
                    posledni = i;
                }
            }
            // The rounding remainder goes to the last non-zero rate, or to exempt when all rates
            // are zero, so the parts add back up to celkem.
            if (posledni < 0) {
                osv = round(osv + zbytek);
            } else {
                celk[posledni] += zbytek;
            }
            for (int i = 0; i < 3; i++) {
                setCelk(i, celk[i], sDph);
            }
        }

        public double getCelkCelkem() {
            // Rounded sum of exempt and each rate's rounded total.
            return round(osv + celk(ZAKL) + celk(SNIZ) + celk(SNIZ2));
        }

        public double getOsv() {
            return osv;
        }

        public void setOsv(double osv) {
            this.osv = osv;
        }

        public double getZklZakl() {
            return zkl[ZAKL];
        }

        public double getDphZakl() {
            return dph[ZAKL];
        }

        public double getCelkZakl() {
            return celk(ZAKL);
        }

        public double getZklSniz() {
            return zkl[SNIZ];
        }

        public double getDphSniz() {
            return dph[SNIZ];
        }

        public double getCelkSniz() {
            return celk(SNIZ);
        }

        public double getZklSniz2() {
            return zkl[SNIZ2];
        }

        public double getDphSniz2() {
            return dph[SNIZ2];
        }

        public double getCelkSniz2() {
            return celk(SNIZ2);
        }

        public double getDphZaklProc() {
            return proc[ZAKL];
        }

        public double getDphSnizProc() {
            return proc[SNIZ];
        }

        public double getDphSniz2Proc() {
            return proc[SNIZ2];
        }
    }
}
