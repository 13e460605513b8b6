package cz.talretro.service.vyk.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.dok.impl.DoklIntBLImpl;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.vyk.DoklFakUhr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Business logika fakturacnich dokladu jako kandidatu na uhradu uhrazujicim (bankovnim nebo
 * pokladnim) dokladem.
 */
public class DoklFakUhrBLImpl extends UctoBLImpl<DoklFakUhr> {

    private static final String PARAMETRY = "_parametryUhrady";
    /** Formular internich dokladu vsech modulu. */
    private static final int FORM_DOKL_INT = 30005;

    public DoklFakUhrBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Omezi evidenci na kandidaty uhrady: doklady modulu, ktere uhrazujici doklad uz uhrazuje, a
     * nestornovane doklady modulu, ktere zbyva uhradit; u uhrady s firmou jen doklady firmy.
     *
     * @param idUhrazujicihoDokladu uhrazujici interni doklad
     * @param moduly moduly uhrazovanych dokladu
     * @param firma firma uhrady; {@code null} = doklady vsech firem
     */
    public void setParameters(int idUhrazujicihoDokladu, String[] moduly, Adresar firma) throws WSDaoException {
        // An unknown id leaves the list of paid documents empty, so only open documents remain
        // candidates.
        DoklInt uhrada = ((DoklIntBLImpl) getVoBL(FORM_DOKL_INT)).findByPk(idUhrazujicihoDokladu);
        List<Integer> uhrazene = new ArrayList<>();
        if (uhrada != null) {
            // Documents this payment already pays stay candidates even when settled or cancelled,
            // so its own lines remain visible.
            for (DoklFak fak : uhrada.getUhrazeneDoklFak()) {
                uhrazene.add(fak.getId());
            }
        }
        // Open means juhSum is not exactly 0 and the document is not cancelled.
        WSFilters.WSFilter neuhrazene = WSFilters.and(new WSFilters.NotFilter(WSFilters.eq("juhSum", 0d)),
                WSFilters.eq("storno", false));
        // andSkipNulls drops the firm condition when firma is null; an empty list of paid ids adds
        // no IN on id.
        putPropertyFilter(PARAMETRY, WSFilters.andSkipNulls(
                WSFilters.in("modul", Arrays.asList(moduly)),
                firma != null ? WSFilters.eq("firma", firma) : null,
                uhrazene.isEmpty() ? neuhrazene : WSFilters.or(neuhrazene, WSFilters.in("id", uhrazene))));
    }
}
