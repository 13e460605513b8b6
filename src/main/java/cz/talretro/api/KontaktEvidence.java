package cz.talretro.api;

import cz.talretro.vo.WSIdable;

import java.util.ArrayList;
import java.util.List;

/**
 * Evidence kontaktu: overeni prihlasovaciho jmena a hesla kontaktu.
 */
public interface KontaktEvidence {
    VysledekAutentikace autentikujKontakt(String zadaneJmeno, String zadaneHeslo, RequestArgs requestArgs);

    VysledekAutentikace autentikujKontakt(WSIdable kontakt, String zadaneJmeno, String zadaneHeslo,
            RequestArgs requestArgs);

    /**
     * Vysledek overeni kontaktu: zda je kontakt overen a proc pripadne neni.
     */
    final class VysledekAutentikace {
        /**
         * Starts false, so a result is not authenticated until setJeAutentikovan is called.
         */
        private boolean autentikovan;
        /**
         * Final and created empty; reasons are added to the returned list directly.
         */
        private final List<String> chyby = new ArrayList<>();

        public boolean isAutentikovan() {
            return autentikovan;
        }

        public void setJeAutentikovan() {
            autentikovan = true;
        }

        public void setNeniAutentikovan() {
            autentikovan = false;
        }

        /** Duvody, proc kontakt overen neni (meni se primo v seznamu). */
        public List<String> getChyby() {
            return chyby;
        }
    }
}
