package cz.talretro.service.dok.impl.parovani;

import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.dao.query.WSOrder;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;

/**
 * Pokrocile automaticke parovani: postupne podle variabilniho symbolu a castky, podle firmy
 * a castky a nakonec podle variabilniho symbolu s castecnou uhradou; jedna uhrada smi uhradit
 * vice faktur (nejdrive nejstarsi splatnost).
 */
public class ParovaniUhradHromDragonHelper extends ParovaniUhradHromHelper {

    private final ParovaniObdobi obdobi;

    public ParovaniUhradHromDragonHelper(int formId, UctoProject project, WSFilter filter, WSOrder[] order,
            ParovaniObdobi obdobi) {
        super(formId, project, filter, order);
        this.obdobi = obdobi;
        // This is set after the super call, so every step below may spread one payment over
        // several invoices.
        this.viceFaktur = true;
    }

    /**
     * Provede vsechny kroky parovani.
     *
     * @throws WSBusinessException kdyz nektery krok nelze dokoncit
     */
    public void processRun() throws WSBusinessException {
        // The modes with an exact amount run first, so the partial-payment step by variable symbol
        // only sees what they left unpaired. Each step runs with no allowed difference and no
        // posting of a difference.
        for (Paromod mod : new Paromod[] {Paromod.VARSYM_CASTKA, Paromod.FIRMA_CASTKA, Paromod.VARSYM}) {
            setParoSetting(new ParoSetting(mod, obdobi, 0d, false));
            paruj();
            // The run stops at the first failed step. Pairings from earlier steps stay, because
            // each payment was committed in its own transaction.
            if (getStav() != DOKONCENO) {
                throw new WSBusinessException(service.getMasterVoBL().getMessage("parovaniUhradAutoNelzeDokoncit",
                        "Automatické tvorby spojení úhrady nelze dokončit."));
            }
        }
    }
}
