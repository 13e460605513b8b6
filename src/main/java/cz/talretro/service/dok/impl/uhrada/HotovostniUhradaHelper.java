package cz.talretro.service.dok.impl.uhrada;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.dok.impl.DoklFakBLImpl;
import cz.talretro.service.dok.impl.TypDoklBLImpl;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.TypDokl;

import java.util.List;

/**
 * Hotovostni uhrada faktury pokladnim dokladem: typy pokladnich dokladu a castka k uhrade.
 */
public class HotovostniUhradaHelper {

    /** Formular typu pokladnich dokladu. */
    private static final int FORM_TYP_DOKL_POK = 14001;

    private final DoklFakBLImpl doklFakBL;

    public HotovostniUhradaHelper(DoklFakBLImpl doklFakBL) {
        this.doklFakBL = doklFakBL;
    }

    /**
     * @return typy pokladnich dokladu se stejnym smerem pohybu jako faktura (nebo bez smeru),
     *         podle kodu
     */
    public List<TypDokl> typyDokladuProHotovostniUhradu(DoklFak faktura) throws WSDaoException {
        return typyPokladnichDokladu(faktura.getTypPohybuK());
    }

    /**
     * @return prvni typ pokladniho dokladu podle kodu; {@code null}, kdyz zadny neni
     */
    public TypDokl vychoziTypDokladuProHotovostniUhradu() throws WSDaoException {
        // With no direction given, all cash document types are candidates, whatever direction they
        // have.
        List<TypDokl> typy = typyPokladnichDokladu(null);
        return typy.isEmpty() ? null : typy.get(0);
    }

    /**
     * @return castka, kterou zbyva uhradit, v mene faktury
     */
    public double getZbyvaUhraditUhradou(DoklFak faktura) {
        // The foreign currency applies only when a currency is set and the foreign total is
        // nonzero. Otherwise the remainder is in home currency.
        boolean ciziMena = faktura.getMena() != null && faktura.getSumCelkemMen() != 0;
        return ciziMena ? faktura.getJuhSumMen() : faktura.getJuhSum();
    }

    private List<TypDokl> typyPokladnichDokladu(String typPohybuK) throws WSDaoException {
        TypDoklBLImpl typDoklBL = (TypDoklBLImpl) doklFakBL.getVoBL(FORM_TYP_DOKL_POK);
        // andSkipNulls drops the null second filter. With a direction given, types that have no
        // direction also match.
        List<TypDokl> typy = typDoklBL.readTO(WSFilters.andSkipNulls(WSFilters.eq("modul", "POK"),
                typPohybuK == null ? null : WSFilters.or(WSFilters.isNull("typPohybuK"), WSFilters.eq("typPohybuK", typPohybuK))));
        // String.valueOf lets a null code compare as "null" instead of throwing. The list is
        // sorted in place.
        typy.sort((a, b) -> String.valueOf(a.getKod()).compareTo(String.valueOf(b.getKod())));
        return typy;
    }
}
