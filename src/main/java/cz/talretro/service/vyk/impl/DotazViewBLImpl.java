/*
 * Serves as a read-only view over another form's BL. setDotaz finds the query's master form, puts
 * the parameter values into the WQL condition text and compiles that text into a filter. Each read
 * then delegates to the master BL with that filter ANDed to the caller's filter, the secondary
 * filters, or both. Call setDotaz before any read, or master() throws.
 */
package cz.talretro.service.vyk.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.w.Dotaz;
import cz.talretro.wql.Wql;
import cz.talretro.wql.env.WqlEnvironment;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Vysledek uzivatelskeho dotazu: zaznamy evidence dotazu (formular s kodem {@code masterBeanKey})
 * omezene podminkou WQL dotazu, do ktere se dosadi hodnoty parametru ({@code :kod}).
 */
public class DotazViewBLImpl extends WSValueObjectBLImpl<WSValueObject> {

    private WSValueObjectBL<WSValueObject> masterBL;
    private WSFilter filtr;

    public DotazViewBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Nastavi dotaz, jehoz vysledek evidence cte.
     *
     * @throws WSBusinessException dotaz nema evidenci nebo ma chybnou podminku
     */
    @SuppressWarnings("unchecked")
    public void setDotaz(Dotaz dotaz) throws WSBusinessException {
        // A missing key skips the lookup, so the check below reports it as an invalid form.
        WSFormInfo master = dotaz.getMasterBeanKey() == null ? null
                : WSFormInfoSettings.getFormInfoByCode(dotaz.getMasterBeanKey());
        if (master == null) {
            throw new WSBusinessException(getMessage("dotazBezEvidence", "Dotaz %p nemá zadanou platnou evidenci.",
                    dotaz.getKod()));
        }
        masterBL = (WSValueObjectBL<WSValueObject>) getVoBL(master.getId());
        String text = dotaz.getFiltr();
        // Longer names are replaced first so a prefix cannot break them: with parameters a and ab,
        // replacing :a first would turn :ab into 'x'b.
        for (Map.Entry<String, Object> p : dotaz.getHodnotyParametru().entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getKey().length(), a.getKey().length()))
                .collect(Collectors.toList())) {
            if (text != null) {
                text = text.replace(":" + p.getKey(), wqlHodnota(p.getValue()));
            }
        }
        filtr = Wql.toFilter(text, WqlEnvironment.from(masterBL));
    }

    private static String wqlHodnota(Object value) {
        if (value instanceof Object[]) {
            return Stream.of((Object[]) value).map(DotazViewBLImpl::wqlHodnota).collect(Collectors.joining(", "));
        }
        // Each value becomes a quoted string literal with inner quotes doubled (O'Neil gives
        // 'O''Neil'). Arrays become comma-separated lists for IN conditions, and null becomes a
        // bare null.
        return value == null ? "null" : "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    private WSValueObjectBL<WSValueObject> master() throws WSDaoException {
        if (masterBL == null) {
            throw new WSDaoException("Dotaz neni nastaven");
        }
        return masterBL;
    }

    @Override
    public WSValueObject findByPk(int id) throws WSDaoException {
        // The query filter is added so that records outside the query result are not found by id.
        return master().findFirstTO(WSFilters.andSkipNulls(WSFilters.eq("id", id), filtr));
    }

    @Override
    public WSValueObject findFirstTO(WSFilter filter) throws WSDaoException {
        return master().findFirstTO(WSFilters.andSkipNulls(filtr, filter));
    }

    @Override
    public List<WSValueObject> readTO(WSFilter filter) throws WSDaoException {
        // Uses only the query filter and the argument, without this BL's secondary filters.
        return master().readTO(WSFilters.andSkipNulls(filtr, filter));
    }

    @Override
    public List<WSValueObject> readAll() throws WSDaoException {
        return master().readTO(WSFilters.andSkipNulls(filtr, getSecondaryFilters()));
    }

    @Override
    public List<WSValueObject> readPage(int from, int count) throws WSDaoException {
        // Loads every row and then slices the list. With 10 rows, from 8 and count 5, it returns
        // rows 8 and 9; a from past the end gives an empty list, and a negative count reads to the
        // end.
        List<WSValueObject> all = readAll();
        return all.subList(Math.min(from, all.size()), count < 0 ? all.size() : Math.min(from + count, all.size()));
    }

    @Override
    public int readRowCount() throws WSDaoException {
        return master().readRowCount(WSFilters.andSkipNulls(filtr, getSecondaryFilters()));
    }

    @Override
    public int readRowCount(WSFilter filter) throws WSDaoException {
        // Unlike readTO(filter), the count also includes the secondary filters.
        return master().readRowCount(WSFilters.andSkipNulls(filtr, getSecondaryFilters(), filter));
    }

    @Override
    public Class<WSValueObject> getVoClass() {
        // Until setDotaz runs, this falls back to the superclass's class.
        return masterBL != null ? masterBL.getVoClass() : super.getVoClass();
    }

    @Override
    public String getVoClassName() {
        return getVoClass().getName();
    }
}
