package cz.talretro.service.dok.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.dok.Doklad;
import cz.talretro.vo.dok.VazbaDokl;

import java.util.ArrayList;
import java.util.List;

/**
 * Business logika vazeb mezi doklady. Vazba spojuje doklad strany A s dokladem strany B; doklad
 * urcuje jeho modul (tabulka dokladu) a id.
 */
public class VazbaDoklBLImpl extends UctoBLImpl<VazbaDokl> {

    private static final String UHRADA_ZALOHY = "typVazbyDokl.uhradaZALOHY";
    /** Formular fakturacnich dokladu vsech modulu. */
    private static final int FORM_DOKL_FAK = 30054;

    public VazbaDoklBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @param strana {@code A} nebo {@code B}
     * @return podminka "doklad je na strane vazby"
     */
    public static WSFilter stranaVazby(Doklad doklad, String strana) {
        // strana is appended to the property names, so only "A" or "B" give existing properties
        // (modulA, idDoklB).
        return WSFilters.and(WSFilters.eq("modul" + strana, doklad.getModul()), WSFilters.eq("idDokl" + strana, doklad.getId()));
    }

    /**
     * @return vazby, ve kterych je doklad na kterekoli strane
     */
    public List<VazbaDokl> findVazby(Doklad doklad) throws WSDaoException {
        return readTO(WSFilters.or(stranaVazby(doklad, "A"), stranaVazby(doklad, "B")));
    }

    /**
     * @return vazba typu mezi doklady (doklad {@code a} na strane A, {@code b} na strane B, nebo
     *         naopak); {@code null}, kdyz neni
     */
    public VazbaDokl findVazbu(Doklad a, Doklad b, String typVazbyDoklK) throws WSDaoException {
        // Both orientations are searched, so the order of a and b does not matter.
        return findFirstTO(WSFilters.and(WSFilters.eq("typVazbyDoklK", typVazbyDoklK),
                WSFilters.or(WSFilters.and(stranaVazby(a, "A"), stranaVazby(b, "B")),
                        WSFilters.and(stranaVazby(a, "B"), stranaVazby(b, "A")))));
    }

    /**
     * @param jenStranaA jen vazby, ve kterych je doklad na strane A; jinak na kterekoli strane
     * @param typyVazby typy vazeb; bez typu vazby vsech typu
     * @return doklad ma vazbu nektereho z typu
     */
    public boolean existVazba(Doklad doklad, boolean jenStranaA, String... typyVazby) throws WSDaoException {
        WSFilter strana = jenStranaA ? stranaVazby(doklad, "A")
                : WSFilters.or(stranaVazby(doklad, "A"), stranaVazby(doklad, "B"));
        // Without types no type condition is added, so a link of any type counts.
        WSFilter typ = typyVazby.length == 0 ? null : WSFilters.in("typVazbyDoklK", List.of(typyVazby));
        // Counts rows instead of loading them; one matching link is enough.
        return readRowCount(WSFilters.andSkipNulls(strana, typ)) > 0;
    }

    /**
     * @return zalohy (strana A vazeb uhrady zalohy), ktere uhrazuje doklad {@code uhrada}
     */
    public List<DoklFak> findUhrazeneZalohy(DoklInt uhrada) throws WSDaoException {
        List<DoklFak> zalohy = new ArrayList<>();
        // The form covers invoice documents of all modules, so an id alone does not identify the
        // linked document.
        DokladBLImpl doklFakBL = (DokladBLImpl) getVoBL(FORM_DOKL_FAK);
        for (VazbaDokl vazba : readTO(WSFilters.and(WSFilters.eq("typVazbyDoklK", UHRADA_ZALOHY), stranaVazby(uhrada, "B")))) {
            DoklFak zaloha = (DoklFak) doklFakBL.findByPk(vazba.getIdDoklA());
            // Accepted only when the found document's module matches the link's side A; missing
            // documents are skipped.
            if (zaloha != null && zaloha.getModul().equals(vazba.getModulA())) {
                zalohy.add(zaloha);
            }
        }
        return zalohy;
    }
}
