package cz.talretro.api;

import cz.talretro.vo.WSIdable;
import cz.talretro.vo.dok.DoklFak;

import java.util.Map;
import java.util.Objects;

/**
 * Evidence bankovnich a pokladnich dokladu.
 */
public interface BankaPokladnaEvidence {

    /**
     * Stav sparovani uhrazujiciho dokladu s fakturami: kandidati na uhradu (jedna stranka),
     * castky, kterymi doklad jednotlive faktury uhrazuje, a souhrnne castky.
     */
    final class StavSparovani {
        /**
         * The maps are kept as passed, not copied, and the getters return them unchanged. Later
         * changes by the caller therefore show up in this state.
         */
        private final WSIdable uhrazujiciDokl;
        private final Map<Integer, Double> uhrazeneFakCastky;
        private final Map<Integer, DoklFak> kandidatiNaUhradu;
        /** Celkova castka uhrazujiciho dokladu. */
        public final double sumCelkem;
        /** Castka, kterou zbyva uhradou sparovat. */
        public final double zbyvaSparovat;
        /** Evidence kandidatu podle id (jen faktury, pohledavky a zavazky). */
        public final Map<Integer, EvidenceType> evidenceKandidatu;

        public StavSparovani(WSIdable uhrazujiciDokl, Map<Integer, Double> uhrazeneFakCastky, double sumCelkem,
                             double zbyvaSparovat, Map<Integer, DoklFak> kandidatiNaUhradu,
                             Map<Integer, EvidenceType> evidenceKandidatu) {
            this.uhrazujiciDokl = uhrazujiciDokl;
            this.uhrazeneFakCastky = uhrazeneFakCastky;
            this.sumCelkem = sumCelkem;
            this.zbyvaSparovat = zbyvaSparovat;
            this.kandidatiNaUhradu = kandidatiNaUhradu;
            this.evidenceKandidatu = evidenceKandidatu;
        }

        public WSIdable getUhrazujiciDokl() {
            return uhrazujiciDokl;
        }

        /** Castky uhrazene faktur podle id faktury. */
        public Map<Integer, Double> getUhrazeneFakCastky() {
            return uhrazeneFakCastky;
        }

        /** Faktury, ktere lze dokladem uhradit, podle id v poradi stranky. */
        public Map<Integer, DoklFak> getKandidatiNaUhradu() {
            return kandidatiNaUhradu;
        }

        /**
         * @return {@code true}, pokud jde o tentyz uhrazujici doklad se stejnymi uhrazenymi castkami
         */
        public boolean isSameAs(StavSparovani other) {
            // Only the id of the paying document and the paid amounts are compared. Candidates,
            // totals and evidence types are ignored, so states showing different pages of
            // candidates still count as the same. Amounts are compared with Double equality, which
            // is exact, so 0.30000000000000004 and 0.3 differ. A null other gives false.
            return other != null
                    && uhrazujiciDokl.getId() == other.uhrazujiciDokl.getId()
                    && Objects.equals(uhrazeneFakCastky, other.uhrazeneFakCastky);
        }
    }
}
