package cz.talretro.service.dok.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.dok.DokladAbstract;
import cz.talretro.vo.dok.VazbaDokl;

import java.util.ArrayList;
import java.util.List;

/**
 * Business logika fakturacnich dokladu (faktury vydane a prijate, pohledavky, zavazky,
 * prodejky a dalsi doklady modulu podle formulare).
 */
public class DoklFakBLImpl extends DokladBLImpl {

    private static final String FAV = "FAV";
    private static final String ZALOHA = "typDokladu.zalohFaktura";
    private static final String ZDD = "typDokladu.zdd";
    private static final String ODPOCET_ZALOHY = "typVazbyDokl.odpocetZALOHY";
    private static final int FORM_VAZBA_DOKL = 30003;
    /** Formular fakturacnich dokladu vsech modulu. */
    private static final int FORM_DOKL_FAK = 30054;
    /** Formular internich dokladu vsech modulu. */
    private static final int FORM_DOKL_INT = 30005;

    public DoklFakBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    @Override
    public DoklFak findByPk(int id) throws WSDaoException {
        return (DoklFak) super.findByPk(id);
    }

    /**
     * Filtr faktur, ktere lze rucne sparovat s uhradou: neuhrazene a nestornovane faktury v mene
     * uhrady, ktere uhrada jeste neuhrazuje.
     *
     * @param filtrovatPodleFirmy jen faktury firmy uhrady
     */
    public WSFilter createParovaniUhradyRucneFilter(DoklInt uhrada, boolean filtrovatPodleFirmy) {
        List<WSFilter> filters = new ArrayList<>();
        filters.add(new WSFilters.NotFilter(WSFilters.eq("juhSum", 0d)));
        filters.add(WSFilters.eq("storno", false));
        filters.add(uhrada.getMena() != null ? WSFilters.eq("mena", uhrada.getMena()) : null);
        filters.add(filtrovatPodleFirmy && uhrada.getFirma() != null ? WSFilters.eq("firma", uhrada.getFirma()) : null);
        List<Integer> uhrazene = new ArrayList<>();
        for (DoklFak fak : uhrada.getUhrazeneDoklFak()) {
            uhrazene.add(fak.getId());
        }
        filters.add(uhrazene.isEmpty() ? null : new WSFilters.NotFilter(WSFilters.in("id", uhrazene)));
        return WSFilters.andSkipNulls(filters.toArray(new WSFilter[0]));
    }

    /**
     * @return faktura jeste nebyla uhrazena ani zcasti: zbyva uhradit cela castka a zadny doklad ji
     *         neuhrazuje
     */
    public boolean isDokladBezUhrad(DoklFak faktura) throws WSDaoException {
        if (faktura.getJuhSum() != faktura.getSumCelkem()) {
            return false;
        }
        return getVoBL(FORM_DOKL_INT).readRowCount(WSFilters.inElements("uhrazeneDoklFak", faktura)) == 0;
    }

    /**
     * @return business logika vazeb mezi doklady
     */
    public VazbaDoklBLImpl getVazbyDoklBL() {
        return (VazbaDoklBLImpl) getVoBL(FORM_VAZBA_DOKL);
    }

    /**
     * Doklady, ktere lze odecist z faktury: zalohove faktury a zalohove danove doklady modulu
     * faktury od stejne firmy ve stejne mene, ktere nejsou stornovane a z jejichz zaplacene castky
     * jeste neco zbyva odecist.
     *
     * @param vcetneZaloh i zalohove faktury
     * @param vcetneZdd i zalohove danove doklady
     */
    public List<DoklFak> listDokladyVhodneProOdpocetZalohyOrZdd(DoklFak faktura, boolean vcetneZaloh, boolean vcetneZdd)
            throws WSDaoException {
        List<String> druhy = new ArrayList<>();
        if (vcetneZaloh) {
            druhy.add(ZALOHA);
        }
        if (vcetneZdd) {
            druhy.add(ZDD);
        }
        if (druhy.isEmpty() || faktura.getFirma() == null) {
            return new ArrayList<>();
        }
        List<DoklFak> result = new ArrayList<>();
        VazbaDoklBLImpl vazbyBL = getVazbyDoklBL();
        List<DokladAbstract> kandidati = ((DokladBLImpl) getVoBL(FORM_DOKL_FAK)).readTO(WSFilters.andSkipNulls(
                WSFilters.eq("modul", faktura.getModul()), WSFilters.eq("firma", faktura.getFirma()),
                faktura.getMena() != null ? WSFilters.eq("mena", faktura.getMena()) : WSFilters.isNull("mena"),
                WSFilters.eq("storno", false), WSFilters.in("typDokl.typDoklK", druhy)));
        for (DokladAbstract d : kandidati) {
            DoklFak zaloha = (DoklFak) d;
            if (zaloha.getId() == faktura.getId()) {
                continue;
            }
            double zaplaceno = zaloha.getSumCelkem() - zaloha.getJuhSum();
            double odecteno = 0;
            for (VazbaDokl vazba : vazbyBL.readTO(WSFilters.and(WSFilters.eq("typVazbyDoklK", ODPOCET_ZALOHY),
                    VazbaDoklBLImpl.stranaVazby(zaloha, "A")))) {
                odecteno += vazba.getCastka();
            }
            if (zaplaceno - odecteno > 0.005) {
                result.add(zaloha);
            }
        }
        return result;
    }

    /**
     * Elektronicke faktury se odesilaji z faktur vydanych, kdyz licence firmy e-fakturaci
     * povoluje.
     */
    public boolean isOdeslaniEFakturySupported() {
        return FAV.equals(getModulKey()) && getUctoProject().isEfakturaceSupported();
    }
}
