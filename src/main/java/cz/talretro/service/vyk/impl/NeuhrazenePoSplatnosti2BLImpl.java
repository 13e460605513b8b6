package cz.talretro.service.vyk.impl;

import java.util.Arrays;
import java.util.Calendar;

import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.vyk.PoSplatnosti;

/**
 * Faktury prijate a zavazky, ktere byly ke konci vybraneho obdobi vic nez sest mesicu po
 * splatnosti a byly alespon zcasti uhrazeny: z jejich uhrad se DPH znovu uplatnuje.
 */
public class NeuhrazenePoSplatnosti2BLImpl extends NeuhrazenePoSplatnostiAbstractBLImpl<PoSplatnosti> {

    public NeuhrazenePoSplatnosti2BLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    @Override
    protected WSFilter createDokladyFilter(Calendar od, Calendar dokdy) {
        return WSFilters.and(WSFilters.in("modul", Arrays.asList("FAP", "ZAV")), WSFilters.eq("storno", false),
                WSFilters.le("datSplat", predSplatnosti(dokdy)));
    }

    @Override
    protected boolean patriDoPrehledu(DoklFak doklad) {
        // Half-cent tolerance: a total of 1000.00 with 999.996 counted drops out, because rounding
        // residue does not keep a document in the listing.
        return doklad.getJuhSum() < doklad.getSumCelkem() - 0.005;
    }
}
