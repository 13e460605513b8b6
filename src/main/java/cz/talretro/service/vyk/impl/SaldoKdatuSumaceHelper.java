/*
 * Computes per-currency totals of the balance-to-date list for a summary, reading the same rows
 * the BL lists through its full filter set.
 */
package cz.talretro.service.vyk.impl;

import cz.talretro.api.SumaceGroup;
import cz.talretro.dao.WSDaoException;
import cz.talretro.vo.vyk.SaldoKDatu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Soucty salda k datu po menach: strana MD, strana Dal a zustatek (MD minus Dal).
 */
public class SaldoKdatuSumaceHelper {

    private final SaldoKdatuBLImpl bl;

    public SaldoKdatuSumaceHelper(SaldoKdatuBLImpl bl) {
        this.bl = bl;
    }

    /**
     * Rows without a currency are grouped under the empty code, which the TreeMap sorts first.
     * Each group carries its row count with the MD sum, the Dal sum and their difference: MD 1000
     * and Dal 400 give a balance of 600.
     */
    public Collection<SumaceGroup> createSumyInfo() throws WSDaoException {
        Map<String, List<SaldoKDatu>> podleMeny = new TreeMap<>();
        for (SaldoKDatu radek : bl.readTO(bl.getAllFilters())) {
            String mena = radek.getMena() == null ? "" : radek.getMena().getKod();
            podleMeny.computeIfAbsent(mena, k -> new ArrayList<>()).add(radek);
        }
        List<SumaceGroup> skupiny = new ArrayList<>();
        for (Map.Entry<String, List<SaldoKDatu>> e : podleMeny.entrySet()) {
            double md = 0;
            double dal = 0;
            for (SaldoKDatu radek : e.getValue()) {
                md += radek.getCastkaMD();
                dal += radek.getCastkaDal();
            }
            Map<String, Object> sumy = new LinkedHashMap<>();
            sumy.put("castkaMD", md);
            sumy.put("castkaDal", dal);
            sumy.put("zustatek", md - dal);
            skupiny.add(new SumaceGroup(Collections.singletonMap("mena", e.getKey()), sumy, e.getValue().size()));
        }
        return skupiny;
    }
}
