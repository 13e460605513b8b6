package cz.talretro.service.ucto.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSValidationException;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.ucto.PriznaniKonVykDph;
import cz.talretro.vo.vyk.KonVykDphInfo;

import java.util.Objects;

/**
 * Business logika podanych kontrolnich hlaseni DPH.
 */
public class PriznaniKonVykDphBLImpl extends UctoBLImpl<PriznaniKonVykDph> {

    public PriznaniKonVykDphBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Dodatecne hlaseni se podava oproti podanemu hlaseni stejneho obdobi (rok a mesic, nebo rok a
     * ctvrtleti).
     *
     * @throws WSValidationException kdyz puvodni hlaseni neni nebo je za jine obdobi
     */
    public void validateDodatecneOproti(PriznaniKonVykDph puvodni, KonVykDphInfo info) throws WSValidationException {
        // A missing original is reported separately from a period mismatch. Both errors are bound
        // to the dodatecneOproti field.
        if (puvodni == null) {
            throw new WSValidationException("dodatecneOproti", getMessage("konVykDphPuvodniNenalezeno",
                    "Kontrolní hlášení, oproti kterému se podává dodatečné hlášení, nebylo nalezeno."));
        }
        // Month and quarter are compared null-safely. Two nulls match, and a null against a value
        // fails, so a monthly report cannot be filed against a quarterly one.
        if (puvodni.getRok() != info.getRok() || !Objects.equals(puvodni.getMesic(), info.getMesic())
                || !Objects.equals(puvodni.getCtvrt(), info.getCtvrt())) {
            throw new WSValidationException("dodatecneOproti", getMessage("konVykDphPuvodniJineObdobi",
                    "Dodatečné kontrolní hlášení musí být za stejné období jako hlášení, oproti kterému se podává."));
        }
    }
}
