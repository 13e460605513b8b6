/*
 * Evidence for records tied to a parent record, with the collection name doubling as the evidence
 * name passed to the base class. Each getVoBL call narrows the inherited logic to rows whose
 * foreign-key property refers to the parent's id, and the new-record action gets that id
 * prefilled. Without a parent, filtering uses -1 as the id.
 */
package cz.talretro.server;

import cz.talretro.api.ActionDescriptor;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.PropertyDescriptor;
import cz.talretro.api.RequestContext;
import cz.talretro.config.WSBundle;
import cz.talretro.dao.query.IOrder;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSOrder;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.PolDoklBLImpl;
import cz.talretro.vo.WSValueObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Obsluhuje navázanou evidenci filtrovanou podle nadřazeného záznamu.
 */
public class SubCollectionEvidenceHelper extends EvidenceHelper {

    private static final Logger LOG = LoggerFactory.getLogger(SubCollectionEvidenceHelper.class);

    private final String subEvidenceCollection;
    private final String fkPropertyName;
    private final WSValueObject parent;

    public SubCollectionEvidenceHelper(CompanyContextImpl companyContext, int formId,
                                       EvidenceType evidenceType, WSValueObject parent, String fkPropertyName,
                                       String subEvidenceCollection) {
        super(companyContext, formId, evidenceType, subEvidenceCollection);
        this.parent = parent;
        this.subEvidenceCollection = subEvidenceCollection;
        this.fkPropertyName = fkPropertyName;
    }

    @Override
    public String getSubEvidenceCollectionName() {
        return subEvidenceCollection;
    }

    public String getFkPropertyName() {
        return fkPropertyName;
    }

    public WSValueObject getParent() {
        return parent;
    }

    public boolean hasParent() {
        return getParent() != null;
    }
    public Integer getParentId() {
        return hasParent() ? getParent().getId() : null;
    }

    @Override
    public WSValueObjectBL getVoBL(RequestContext requestContext) {
        LOG.debug("getVoBL(requestContext={})", requestContext);
        WSValueObjectBL voBL = super.getVoBL(requestContext);

        // With no fkPropertyName, no parent filter is set at all.
        if (fkPropertyName != null) {
            // je nastaven cizí klíč navázaný na navázanou evidenci
            PropertyDescriptor.PropertyType propertyType = voBL.getValidationSetting(fkPropertyName).getPropertyType();
            Integer parentId = getParentId();
            // A missing parent id becomes -1, so an int value is still available for the filter
            // instead of the filter being skipped.
            int parentIdValue = (parentId == null) ? -1 : parentId;
            // A collection-typed property holds several ids, so membership via inElements is
            // tested; any other type goes through the fkFilter pair, which requires an integer
            // value.
            if (PropertyDescriptor.PropertyType.collection.equals(propertyType)) {
                // nastav filtr na sloupec obsahující seznam hodnot
                voBL.putPropertyFilter(fkPropertyName, WSFilters.inElements(fkPropertyName, parentIdValue));
            } else {
                // nastav přes fkFilter - musí být typu integer hodnota!
                voBL.setFkFilterPropName(fkPropertyName);
                voBL.setFkFilterValue(parentIdValue);
            }
        }

        // Items of PolDoklBLImpl logic are returned in ascending cisRad order.
        if (voBL instanceof PolDoklBLImpl) {
            // seřaď položky
            voBL.setOrder(new IOrder[]{
                    WSOrder.asc("cisRad")});
        }

        return voBL;
    }

    @Override
    protected ActionDescriptor createNewActionDesc(WSBundle bundle) {
        LOG.debug("createNewActionDesc(bundle={})", bundle);
        ActionDescriptor desc = super.createNewActionDesc(bundle);

        // Only with a parent is the foreign key put into the action parameters, under
        // fkPropertyName with the parent's id.
        if(hasParent()) {
            // nastav cizí klíč na master entitu
            desc.getParams().put(fkPropertyName, getParentId());
        }

        return desc;
    }
}
