/*
 * Restricts the ADR_UDALOST sub-collection to one parent object, and rejects lookups by primary
 * key for records that belong to another object. The constructor asks the event BL which property
 * links an event to the parent's value-object class, and the superclass stores that name as the
 * foreign-key property. Listing turns the property into an equality filter or a
 * collection-membership filter, depending on its declared type. getByPK applies the same test to
 * the record it loaded.
 */
package cz.talretro.server;

import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.PropertyDescriptor;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.UdalostableBL;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.adr.impl.AdrUdalostBLImpl;
import cz.talretro.vo.WSValueObject;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Udalost helper pracujici s predanym parentem.
 * 
 * @param <T>
 *            - type of parent BL
 */
public class UdalostObjektuEvidenceHelper<T extends UdalostableBL & WSValueObjectBL<?>>
		extends SubCollectionEvidenceHelper {
	private static final Logger LOG = LoggerFactory.getLogger(UdalostObjektuEvidenceHelper.class);

	private final T parentVoBL;

	private final Evidence parentEvidence;

	public UdalostObjektuEvidenceHelper(final CompanyContextImpl companyContext, final WSValueObject parent,
			final T parentVoBL, final Evidence parentEvidence) {
		super(companyContext, 4010, EvidenceType.ADR_UDALOST, parent,
				getPropertyUdalostFor(parentVoBL, parent), "udalosti");
		this.parentVoBL = parentVoBL;
		this.parentEvidence = parentEvidence;
	}

	/**
	 * Static because it runs inside the super(...) call, before any field is set. It uses the
	 * parent object's class when a parent is given, and otherwise the class the parent BL manages,
	 * so the property resolves even without a parent instance. The BL returned for form 4010 must
	 * be an AdrUdalostBLImpl, or the cast fails.
	 */
	private static String getPropertyUdalostFor(final WSValueObjectBL<?> parentVoBL, final WSValueObject parent) {
		final Class<? extends WSValueObject> parentVoClass = parent != null ? parent.getVoClass()
				: parentVoBL.getVoClass();
		final AdrUdalostBLImpl adrUdalostBL = (AdrUdalostBLImpl) parentVoBL.getVoBL(4010);
		return adrUdalostBL.getPropertyUdalostFor(parentVoClass);
	}

	@Override
	protected WSFilters.WSFilter getListFilters(final WSValueObjectBL voBL) {
		// Without a parent no filter is returned, so the whole evidence is listed.
		if (!hasParent()) {
			return null;
		}

		final PropertyDescriptor.PropertyType propertyType = voBL.getValidationSetting(getFkPropertyName())
				.getPropertyType();

		// A collection-typed property lets one event link to many objects, so membership is tested
		// instead of equality. For example, a property holding {A, B} matches parent B under
		// inElements but not under eq.
		if (PropertyDescriptor.PropertyType.collection.equals(propertyType)) {
			return WSFilters.inElements(getFkPropertyName(), getParent());
		}

		return WSFilters.eq(getFkPropertyName(), getParent());
	}

	@Override
	public WSValueObject getByPK(final WSValueObjectBL voBL, final Long id) throws WSBusinessException {
		final WSValueObject udalost = super.getByPK(voBL, id);

		// A missing record passes through as null; only records that exist are checked against the
		// parent.
		if (udalost == null) {
			return null;
		}

		// Validate by parent is correct
		if (hasParent()) {
			final String prop = getFkPropertyName();
			final Object value = udalost.getValue(prop);
			// Mirrors getListFilters: collection values are checked with contains and single
			// values with equals. An event found by id but linked to another object therefore
			// raises an error instead of being returned.
			final boolean belongs = value instanceof Collection ? ((Collection<?>) value).contains(getParent())
					: getParent().equals(value);

			if (!belongs) {
				final String errMsg = voBL.getMessage("udalostNepatriKObjektu", "Událost %p nepatří objektu %p.",
						new Object[] { id, getParentId() });
				throw new WSBusinessException(errMsg);
			}
		}

		return udalost;
	}

	public Evidence getParentEvidence() {
		return parentEvidence;
	}
}
