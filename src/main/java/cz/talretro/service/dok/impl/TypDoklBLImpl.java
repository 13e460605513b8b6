package cz.talretro.service.dok.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.dok.TypDokl;

import java.util.List;

/**
 * Business logika typu dokladu. Formular modulu (napr. typy faktur vydanych) nabizi typy sveho
 * modulu; formulare bez modulu typy vsech modulu.
 */
public class TypDoklBLImpl extends UctoBLImpl<TypDokl> {

    private static final String PAGE_FILTER = "_readPage";

    public TypDoklBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return cislo formulare evidence
     */
    public int getFormId() {
        return getFormInfo().getId();
    }

    /**
     * Stranka typu dokladu, ktere splnuji filtry evidence a filtr {@code filter}.
     *
     * @param jenModul jen typy modulu formulare (u formulare s modulem)
     */
    public List<TypDokl> readPage(int from, int count, WSFilter filter, boolean jenModul) throws WSDaoException {
        // The module condition applies only when asked for and the form has a module; otherwise no
        // module restriction.
        WSFilter modul = jenModul && getModulKey() != null ? WSFilters.eq("modul", getModulKey()) : null;
        // The filter lives under a fixed key only for this one read.
        putPropertyFilter(PAGE_FILTER, WSFilters.andSkipNulls(filter, modul));
        try {
            return readPage(from, count);
        } finally {
            // Removed in finally so it does not narrow later reads, even when readPage throws.
            putPropertyFilter(PAGE_FILTER, null);
        }
    }
}
