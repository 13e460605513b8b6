package cz.talretro.exportimport;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSBusinessRTException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSValueObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prochazi zaznamy business logiky po strankach, aby se velky vypis nedrzel v pameti cely. Filtr
 * se pridava k filtrum business logiky jen na dobu cteni stranky.
 */
public class PagingIterator<T extends WSValueObject> implements Iterator<T> {

    private static final Logger LOG = LoggerFactory.getLogger(PagingIterator.class);

    /** Pocet zaznamu jedne stranky. */
    static final int PAGE_SIZE = 500;

    private final WSValueObjectBL<T> voBL;
    private final WSFilter filter;
    private final boolean usePagingEvict;
    private final long end;
    private long next;
    private List<T> page = Collections.emptyList();
    private int pageIndex;
    private boolean lastPage;

    /**
     * @param voBL business logika evidence
     * @param filter dalsi podminka; null pro zadnou
     * @param usePagingEvict zda se prectene zaznamy predchozi stranky uvolni z Hibernate session
     *            (vypis, ktery zaznamy po zapsani nepotrebuje)
     * @param offset index prvniho zaznamu; null od zacatku
     * @param limit nejvyssi pocet zaznamu; null, 0 nebo mene bez omezeni
     * @param ordered zda zachovat razeni business logiky; false vypne razeni
     */
    public PagingIterator(WSValueObjectBL<T> voBL, WSFilter filter, boolean usePagingEvict, Long offset, Long limit,
            boolean ordered) {
        this.voBL = voBL;
        this.filter = filter;
        this.usePagingEvict = usePagingEvict;
        // A negative offset is clamped to 0.
        this.next = offset != null ? Math.max(0, offset) : 0;
        // end is exclusive. For example, offset 100 and limit 50 give end 150. Without a positive
        // limit, reading stops only on a short page.
        this.end = limit != null && limit > 0 ? next + limit : Long.MAX_VALUE;
        // Ordering is switched off once, before the first page is read.
        if (!ordered) {
            voBL.disableOrder();
        }
    }

    @Override
    public boolean hasNext() {
        if (pageIndex < page.size()) {
            return true;
        }
        // lastPage stops further queries after a read that returned fewer rows than asked for.
        if (lastPage || next >= end) {
            return false;
        }
        readPage();
        return pageIndex < page.size();
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return page.get(pageIndex++);
    }

    private void readPage() {
        // On the first read the page is empty, so there is nothing to evict. Records from the
        // previous page that were already handed out become detached from the session.
        if (usePagingEvict && !page.isEmpty()) {
            Session session = voBL.getSessionManager().getSession();
            for (T vo : page) {
                session.evict(vo);
            }
        }
        // Never more than PAGE_SIZE or the rows left before end, so the int cast cannot overflow.
        // For example, next 1000 and end 1200 give 200.
        int count = (int) Math.min(PAGE_SIZE, end - next);
        // The secondary filters are saved and restored in finally, so the extra filter applies
        // only to this read, even when it fails.
        WSFilter secondary = voBL.getSecondaryFilters();
        try {
            if (filter != null) {
                voBL.setSecondaryFilters(filters(WSFilters.andSkipNulls(secondary, filter)));
            }
            page = voBL.readPage((int) next, count);
        } catch (WSBusinessException e) {
            // Iterator methods cannot throw the checked exception, so it is wrapped.
            throw new WSBusinessRTException(e.getMessage(), e);
        } finally {
            if (filter != null) {
                voBL.setSecondaryFilters(filters(secondary));
            }
        }
        LOG.debug("readPage: od {} precteno {}", next, page.size());
        pageIndex = 0;
        next += page.size();
        // A full page does not end the iteration. With 1000 matching rows, a third read returns 0
        // rows, and only then is iteration finished.
        lastPage = page.size() < count;
    }

    /**
     * Returns a list with 0 or 1 filters. Restoring a null secondary filter therefore sets an
     * empty list.
     */
    private static Collection<WSFilter> filters(WSFilter f) {
        List<WSFilter> list = new ArrayList<>();
        if (f != null) {
            list.add(f);
        }
        return list;
    }
}
