package cz.talretro.service.vyk.impl;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.vo.vyk.SaldoKDatu;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Business logika salda k datu (formular 24013): zauctovane pohyby na saldokontnich uctech do
 * zadaneho data (podle data uctovani, nebo vystaveni) v zadanych modulech.
 */
public class SaldoKdatuBLImpl extends VykazBLImpl<SaldoKDatu> {

    /** Moduly dokladu, ktere tvori saldo: faktury, pohledavky, zavazky, banka, pokladna, interni doklady. */
    public static final String[] VSECHNY_MODULY = {"FAV", "FAP", "PHL", "ZAV", "BAN", "POK", "INT"};

    private Calendar datum;
    /**
     * By default all modules count. Arrays.asList in addParametry needs a non-null array.
     */
    private String[] moduly = VSECHNY_MODULY;
    private boolean dleUcto = true;

    public SaldoKdatuBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    public void setDatum(Calendar datum) {
        this.datum = datum;
    }

    public void setModuly(String[] moduly) {
        this.moduly = moduly;
    }

    /**
     * @param dleUcto true = k datu uctovani, false = k datu vystaveni dokladu
     */
    public void setDleUcto(boolean dleUcto) {
        this.dleUcto = dleUcto;
    }

    @Override
    protected void addParametry(List<WSFilter> f) {
        // Only posted entries on saldo accounts make up the balance.
        f.add(WSFilters.eq("zuctovano", true));
        f.add(WSFilters.eq("ucet.saldo", true));
        f.add(WSFilters.in("modul", Arrays.asList(moduly)));
        // Without a date there is no upper limit; with one, the bound is inclusive.
        if (datum != null) {
            f.add(WSFilters.le(dleUcto ? "datUcto" : "datVyst", datum));
        }
    }
}
