package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.Collection;
import java.util.List;

/**
 * Evidence, nad kterou lze ziskat souhrnne sumy polozek, celkove nebo seskupene.
 */
public interface SumaceEvidence {

    /**
     * @return {@code true}, pokud je uzivatel opravnen nad touto evidenci ziskat sumy
     */
    boolean getCanSumace(RequestArgs requestArgs);

    /**
     * @return souhrnne sumy zaznamu vybranych parametry vyhledavani
     */
    Collection<SumaceGroup> getSumace(RequestArgs requestArgs,
            ListParameters listParameters) throws WSBusinessException;

    /**
     * @return sumy vlastnosti {@code fields} seskupene podle {@code groupBy}, pripadne po obdobich
     */
    Collection<SumaceGroup> getGroupedSumace(RequestArgs requestArgs, ListParameters listParameters, List<String> fields,
                                             List<String> groupBy, List<String> orderBy, List<String> period, String expression,
                                             boolean includeBalances) throws WSBusinessException;
}
