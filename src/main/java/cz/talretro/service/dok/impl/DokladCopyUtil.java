package cz.talretro.service.dok.impl;

import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.cen.Baleni;
import cz.talretro.vo.cen.Cenik;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.PolObch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Podklady pro kopirovani polozek dokladu do novych dokladu.
 */
public final class DokladCopyUtil {

    /**
     * Holds only nested types and is not meant to be instantiated.
     */
    private DokladCopyUtil() {
    }

    /**
     * Podklad hromadne objednavky jednoho zbozi (cenik a sklad; bez skladu jedna zdrojova polozka):
     * zdrojove polozky, dodavatel, objednavane mnozstvi a stav skladu.
     */
    public static class HromadnaObjInfo {
        private final Cenik cenik;
        private final Bsp sklad;
        /**
         * Created once and handed out live by getZdrojPol, so callers add source items straight
         * into this list.
         */
        private final List<PolObch> zdrojPol = new ArrayList<>();
        private Adresar firma;
        private double mnozstvi;
        private Map<Baleni, Double> mnozstviBal;
        private double mnozstviSkl;
        private double mjObjednat;
        private double mjObjednano;
        private double mjRezervovano;

        /**
         * Only the price list item and the warehouse are fixed here. The company and quantities
         * are filled in later, and the numbers stay 0 until set.
         */
        public HromadnaObjInfo(Cenik cenik, Bsp sklad) {
            this.cenik = cenik;
            this.sklad = sklad;
        }

        public Cenik getCenik() {
            return cenik;
        }

        public Bsp getSklad() {
            return sklad;
        }

        /** Zdrojove polozky, ze kterych se objednava. */
        public List<PolObch> getZdrojPol() {
            return zdrojPol;
        }

        public Adresar getFirma() {
            return firma;
        }

        public void setFirma(Adresar firma) {
            this.firma = firma;
        }

        /** Mnozstvi v merne jednotce, ktere se objedna. */
        public double getMnozstvi() {
            return mnozstvi;
        }

        public void setMnozstvi(double mnozstvi) {
            this.mnozstvi = mnozstvi;
        }

        /** Objednavana baleni a jejich pocty; {@code null}, kdyz se objednava jen mnozstvi. */
        public Map<Baleni, Double> getMnozstviBal() {
            return mnozstviBal;
        }

        public void setMnozstviBal(Map<Baleni, Double> mnozstviBal) {
            this.mnozstviBal = mnozstviBal;
        }

        /** Stav skladu. */
        public double getMnozstviSkl() {
            return mnozstviSkl;
        }

        /**
         * The stock figures have package-private setters, so only this package fills them. Code
         * outside can read them but not change them.
         */
        void setMnozstviSkl(double mnozstviSkl) {
            this.mnozstviSkl = mnozstviSkl;
        }

        /** Mnozstvi pozadovane zdrojovymi polozkami. */
        public double getMjObjednat() {
            return mjObjednat;
        }

        void setMjObjednat(double mjObjednat) {
            this.mjObjednat = mjObjednat;
        }

        /** Mnozstvi uz objednane a dosud nedodane. */
        public double getMjObjednano() {
            return mjObjednano;
        }

        void setMjObjednano(double mjObjednano) {
            this.mjObjednano = mjObjednano;
        }

        /** Mnozstvi skladu vyhrazene pozadavky na vydej. */
        public double getMjRezervovano() {
            return mjRezervovano;
        }

        void setMjRezervovano(double mjRezervovano) {
            this.mjRezervovano = mjRezervovano;
        }
    }
}
