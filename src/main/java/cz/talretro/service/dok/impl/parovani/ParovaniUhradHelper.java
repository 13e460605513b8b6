package cz.talretro.service.dok.impl.parovani;

import java.util.Arrays;
import java.util.List;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.dok.impl.VazbaDoklBLImpl;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.util.DphCalculatorUtil;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.dok.DokladAbstract;
import cz.talretro.vo.dok.VazbaDokl;

/**
 * Parovani uhrad (bankovnich a pokladnich dokladu) s fakturami: castky uhrazene a zbyvajici
 * ke sparovani a moduly faktur, ktere uhrada muze uhradit. Sparovani je vazba faktury (strana A)
 * na uhradu (strana B) s uhrazenou castkou v mene faktury.
 */
public class ParovaniUhradHelper {

    public static final String UHRADA = "typVazbyDokl.uhrada";
    public static final String UHRADA_ZALOHY = "typVazbyDokl.uhradaZALOHY";
    private static final String PRIJEM = "typPohybu.prijem";
    private static final int FORM_VAZBA_DOKL = 30003;
    private static final int FORM_DOKL_FAK = 30054;

    private final DokladBLImpl bl;

    public ParovaniUhradHelper(DokladBLImpl bl) {
        this.bl = bl;
    }

    /**
     * @return typy dokladu, ktere se neuhrazuji (zalohove danove doklady jsou uhrazeny zalohou)
     */
    public static String[] getTypyNeuhrazovanychDokladu() {
        return new String[] {"typDokladu.zdd"};
    }

    /**
     * @return uhrada ma opacny smer pohybu nez faktura, tedy uhrazuje dobropis
     */
    public static boolean getJeDobropis(DoklInt uhrada, DoklFak faktura) {
        return uhrada.getTypPohybuK() != null && !uhrada.getTypPohybuK().equals(faktura.getTypPohybuK());
    }

    /**
     * @return castka faktury, ktera uz je uhrazena, v mene faktury
     */
    public double getJizUhrazeno(DoklFak faktura) {
        return ciziMena(faktura) ? DphCalculatorUtil.round(faktura.getSumCelkemMen() - faktura.getJuhSumMen())
                : DphCalculatorUtil.round(faktura.getSumCelkem() - faktura.getJuhSum());
    }

    public double getSumCelkem(DoklInt uhrada) {
        return uhrada.getSumCelkem();
    }

    /**
     * @return castka uhrady, ktera jeste neni sparovana s fakturami
     */
    public double getZbyvaSparovatUhradou(DoklInt uhrada) throws WSDaoException {
        double sparovano = 0;
        for (VazbaDokl v : vazbyUhrady(uhrada)) {
            sparovano += v.getCastka();
        }
        return DphCalculatorUtil.round(uhrada.getSumCelkem() - sparovano);
    }

    /**
     * @return moduly faktur, ktere uhrada hradi (prijem: vydane faktury a pohledavky, vydej:
     *         prijate faktury a zavazky)
     */
    public String[] getModulyFaktur(DoklInt uhrada) {
        return PRIJEM.equals(uhrada.getTypPohybuK()) ? new String[] {"FAV", "PHL"} : new String[] {"FAP", "ZAV"};
    }

    /**
     * @return moduly faktur, jejichz dobropisy uhrada hradi (opacny smer nez {@link #getModulyFaktur})
     */
    public String[] getModulyFakturDobropis(DoklInt uhrada) {
        return PRIJEM.equals(uhrada.getTypPohybuK()) ? new String[] {"FAP", "ZAV"} : new String[] {"FAV", "PHL"};
    }

    /**
     * @return vazby sparovani uhrady s fakturami a zalohami
     */
    public List<VazbaDokl> vazbyUhrady(DoklInt uhrada) throws WSDaoException {
        return ((VazbaDoklBLImpl) bl.getVoBL(FORM_VAZBA_DOKL)).readTO(WSFilters.and(
                WSFilters.in("typVazbyDoklK", Arrays.asList(UHRADA, UHRADA_ZALOHY)), VazbaDoklBLImpl.stranaVazby(uhrada, "B")));
    }

    /**
     * @return castka faktury, ktera zbyva uhradit, v mene faktury
     */
    public static double getZbyvaUhradit(DoklFak faktura) {
        return ciziMena(faktura) ? faktura.getJuhSumMen() : faktura.getJuhSum();
    }

    /**
     * @return celkova castka faktury v mene faktury
     */
    public static double getCelkem(DoklFak faktura) {
        return ciziMena(faktura) ? faktura.getSumCelkemMen() : faktura.getSumCelkem();
    }

    /**
     * Ulozi castku faktury, ktera zbyva uhradit (v mene faktury), a stav uhrady podle ni.
     */
    public static void setZbyvaUhradit(DokladBLImpl bl, DoklFak faktura, double zbyva) throws WSBusinessException {
        DokladBLImpl fakBL = (DokladBLImpl) bl.getVoBL(FORM_DOKL_FAK);
        WSValueObjectBLImpl<DokladAbstract>.VoAccessor d = fakBL.new VoAccessor();
        if (ciziMena(faktura)) {
            d.setValue(faktura, "juhSumMen", zbyva);
            d.setValue(faktura, "juhSum", DphCalculatorUtil.round(zbyva * faktura.getKurzZaJednotku()));
        } else {
            d.setValue(faktura, "juhSum", zbyva);
        }
        // Within half a cent of 0 the invoice is paid, within half a cent of its total it is
        // unpaid (null), and anything else is partly paid.
        d.setValue(faktura, "stavUhrK", Math.abs(zbyva) < 0.005 ? "stavUhr.uhrazeno"
                : Math.abs(zbyva - getCelkem(faktura)) < 0.005 ? null : "stavUhr.castecneUhrazeno");
        fakBL.update(faktura);
    }

    /**
     * A currency with a foreign total of 0 is treated as domestic, so every amount is read from
     * the domestic fields.
     */
    static boolean ciziMena(DoklFak faktura) {
        return faktura.getMena() != null && faktura.getSumCelkemMen() != 0;
    }
}
