package cz.talretro.service.vyk.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.vo.adr.Stat;
import cz.talretro.vo.vyk.SouhrnneHlaseni;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Business logika souhrnneho hlaseni (formulare 24028, 24029): plneni do jinych clenskych statu za
 * mesic nebo ctvrtleti, hlasena ve statu registrace k DPH.
 */
public class SouhrnneHlaseniBLImpl extends ObdobiDphBLImpl<SouhrnneHlaseni> {

    public SouhrnneHlaseniBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Obdobi hlaseni: ctvrtleti, nebo mesic (mesic ma prednost).
     */
    public void setObdobiCtvrtleti(Integer rok, Integer ctvrtleti, Integer mesic) {
        // A month, when given, wins over the quarter.
        if (mesic != null) {
            setObdobiMesic(rok, mesic);
        } else {
            setObdobiCtvrtleti(rok, ctvrtleti);
        }
    }

    public Stat getStatDph() {
        return getStat();
    }

    public void setStatDph(Stat statDph) {
        setStat(statDph);
    }

    /**
     * @param mist pocet desetinnych mist, na ktera se castky zaokrouhli
     * @return radky obdobi secteny podle statu, DIC odberatele a kodu plneni
     */
    public List<SouhrnneHlaseni> readDataZaokrData(int mist) throws WSDaoException {
        // The LinkedHashMap keeps groups in order of first appearance. Null state, VAT ID or
        // supply code are valid key parts.
        Map<List<String>, double[]> soucty = new LinkedHashMap<>();
        for (SouhrnneHlaseni radek : readTO(getAllFilters())) {
            double[] s = soucty.computeIfAbsent(Arrays.asList(radek.getKodStatu(), radek.getDic(), radek.getKodPlneni()),
                    k -> new double[2]);
            s[0] += radek.getCastka();
            // Each row counts at least once, e.g. pocet 0 and 3 give 4.
            s[1] += Math.max(radek.getPocet(), 1);
        }
        List<SouhrnneHlaseni> result = new ArrayList<>();
        // Only the group sum is rounded, half up, e.g. 10.4 + 10.4 = 20.8 gives 21 for mist 0.
        soucty.forEach((k, s) -> result.add(new SouhrnneHlaseni(k.get(0), k.get(1), k.get(2),
                BigDecimal.valueOf(s[0]).setScale(mist, RoundingMode.HALF_UP).doubleValue(), (int) s[1])));
        return result;
    }
}
