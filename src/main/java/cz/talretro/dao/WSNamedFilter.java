package cz.talretro.dao;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.exportimport.PagingIterator;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSValueObject;

import java.util.Iterator;

/**
 * Pojmenovany filtr evidence: podminka, kterou klient vybere jmenem (parametr URL), nad zaznamy
 * business logiky evidence.
 */
public class WSNamedFilter {

    private final String filterId;
    private final WSValueObjectBL<?> voBL;
    private final WSFilter filter;

    /**
     * filterId is the name a client selects the filter by.
     */
    public WSNamedFilter(String filterId, WSValueObjectBL<?> voBL, WSFilter filter) {
        this.filterId = filterId;
        this.voBL = voBL;
        this.filter = filter;
    }

    public String getFilterId() {
        return filterId;
    }

    /**
     * Zaznamy vyhovujici tomuto filtru i filtru {@code listFilter}, po strankach.
     *
     * @param listFilter dalsi podminka, muze byt null
     */
    public Iterator<? extends WSValueObject> pagingIterator(boolean usePagingEvict, Long offset, Long limit,
            WSFilter listFilter) throws WSBusinessException {
        // A null listFilter leaves this filter as it is. If both are null, no condition is passed
        // on.
        return new PagingIterator(voBL, WSFilters.andSkipNulls(filter, listFilter), usePagingEvict, offset, limit, true);
    }

    /**
     * @param listFilter dalsi podminka, muze byt null
     * @return pocet zaznamu vyhovujicich tomuto filtru i filtru {@code listFilter}
     */
    public int readRowCount(WSFilter listFilter) throws WSBusinessException {
        // This uses the same combination as pagingIterator, so the count matches the records
        // iterated.
        return voBL.readRowCount(WSFilters.andSkipNulls(filter, listFilter));
    }
}
