package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSValueObject;

import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstraktní vypomáhák s konceptem nadřazeného entitního objektu.
 *
 * {@link #getCollection(cz.talretro.service.WSValueObjectBL)} je volaná při dotazu na celou kolekci, pokud je nadřízený objekt nastaven.
 * Je nutné přepsat jeji chování tak aby přijímala nadřízenou objekt a z něj dostala danou kolekci (evidenci).
 *
 * @param <P> class of TO, which object's collection is exposed here
 */
abstract class EvidenceHelperWithParent<P extends WSValueObject> extends EvidenceHelper {
	private static final Logger LOG = LoggerFactory.getLogger(EvidenceHelperWithParent.class);
	private P parent;

	/**
	 * Construct helper
	 *
	 * @param context         company context
	 * @param parent          parent object
	 * @param evidenceId      integer code of the evidence
	 * @param evidenceType    evidence type
	 * @param evidenceCode    evidence name
	 */
	public EvidenceHelperWithParent(CompanyContextImpl context,
	                                P parent,
	                                int evidenceId,
	                                EvidenceType evidenceType, String evidenceCode) {
		super(context, evidenceId, evidenceType, evidenceCode);
		this.parent = parent;
	}

	/**
	 * Called only while a parent is set; the returned collection is used both for counting and
	 * listing, so both must come from the same data.
	 */
	protected abstract Collection<? extends WSValueObject> getCollection(WSValueObjectBL voBL) throws WSBusinessException;

	public P getParent() {
		return parent;
	}

	@Deprecated
	protected void setParent(P parent) {
		this.parent = parent;
	}

	/**
	 * @return <code>true</code> if object has a parent
	 */
	public boolean hasParent() {
		return getParent() != null;
	}

	public Integer getParentId() {
		return hasParent() ? getParent().getId() : null;
	}


	/**
	 * Final so subclasses cannot bypass the parent branch; with a parent the named filter is
	 * ignored.
	 */
	@Override
	protected final int getRowCountInternal(WSValueObjectBL voBl, String namedFilter) throws WSBusinessException {
		LOG.debug("getRowCountInternal(voBL={}, namedFilter={})", voBl, namedFilter);
		if (hasParent()) {
			return getCollection(voBl).size();
		} else {
			return super.getRowCountInternal(voBl, namedFilter);
		}
	}
	@Override
	protected final Iterator<? extends WSValueObject> listInternal(WSValueObjectBL voBl, String namedFilterName,
																   boolean usePagingEvict, Long offset,
																   Long limit) throws WSBusinessException {
		LOG.debug("listInternal(voBL={}, namedFilter={}, usePagingEvict={}, offset={}, limit={})",
				voBl, namedFilterName, usePagingEvict, offset, limit);
		// With a parent, offset, limit and the named filter are ignored and the whole collection
		// is returned.
		if (hasParent()) {
			return getCollection(voBl).iterator();
		} else {
			return super.listInternal(voBl, namedFilterName, usePagingEvict, offset, limit);
		}
	}
}
