/*
 * Lists, as a sub-evidence of an EInvoicing record, the e-invoices that are waiting for import.
 * Listing is paged only by offset and limit. checkListRequest rejects any filter, full-text query,
 * named or quick filter, or ordering, and it limits the paging values before super.list runs.
 * listInternal then reads one page through EFakturaKImportuBLImpl.readPage. After the list is
 * built, the helper sets a response header when the BL reports that the provider is unavailable.
 * The generic constructor leaves the parent null, and the two-argument constructor binds the
 * helper to one EInvoicing record.
 */
package cz.talretro.server;

import cz.talretro.api.DataType;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.ListParameters;
import cz.talretro.api.ParametersHolder;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.SubEvidence;
import cz.talretro.net.server.HttpCurrentRequest;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.w.impl.EFakturaKImportuBLImpl;
import cz.talretro.util.WSValidationUtil;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.w.EInvoicing;

import java.util.Iterator;

import javax.servlet.http.HttpServletResponse;

public class EFakturaKImportuEvidenceHelper extends EvidenceHelper implements SubEvidence {
    /**
     * The generic constructor leaves this null, and hasParent reports whether it was set.
     */
    private final EInvoicing eInvoicing;

    public EFakturaKImportuEvidenceHelper(CompanyContextImpl context, int evidenceId, EvidenceType evidenceType, String evidenceCode) {
        super(context, evidenceId, evidenceType, evidenceCode);
        this.eInvoicing = null;
    }

    public EFakturaKImportuEvidenceHelper(CompanyContextImpl context, EInvoicing eInvoicing) {
        // The fixed id 30089 and the code "e-faktury-k-importu" match the relation that
        // EInvoicingEvidenceHelper registers, and that relation builds this helper for each
        // EInvoicing record.
        super(context, 30089, EvidenceType.E_FAKTURA_K_IMPORTU, "e-faktury-k-importu");
        this.eInvoicing = eInvoicing;
    }

    public boolean hasParent() {
        return eInvoicing != null;
    }

    @Override
    public WSIdable getParent() {
        return eInvoicing;
    }

    public EvidenceType getParentEvidenceType() {
        return EvidenceType.E_FAKTURACE;
    }

    /**
     * This is true even for a helper built with the generic constructor, where hasParent returns
     * false.
     */
    public boolean isParentRequired() {
        return true;
    }

    @Override
    public String getSubEvidenceCollectionName() throws WSBusinessException {
        return evidenceName;
    }

    @Override
    protected boolean supportsIdsAndFilters() {
        return false;
    }

    @Override
    public boolean isEmbeddableRelation() {
        return false;
    }

    @Override
    public Object list(RequestArgs requestArgs, Long limit, Long offset, DataType dataType, ParametersHolder requestParameters) throws WSBusinessException {
        // Validation runs before super.list, so a rejected request fails before any page is read.
        checkListRequest(requestArgs, limit, offset, requestParameters);

        Object result = super.list(requestArgs, limit, offset, dataType, requestParameters);

        HttpServletResponse httpResponse = HttpCurrentRequest.getCurrentResponse();
        // The header is set only when a current servlet response exists, so outside an HTTP
        // request the provider state is not reported.
        if (httpResponse != null) {
            // The cast requires the BL of this evidence to be an EFakturaKImportuBLImpl.
            EFakturaKImportuBLImpl eFakturaKImportuBL = (EFakturaKImportuBLImpl) getVoBL(requestArgs.getRequestContext());
            if (eFakturaKImportuBL.isProviderUnavailable()) {
                httpResponse.setHeader("X-FlexiBee-EInvoicing-Provider-Unavailable", Boolean.TRUE.toString());
            }
        }

        return result;
    }

    @Override
    protected Iterator<? extends WSValueObject> listInternal(WSValueObjectBL voBl, String namedFilterName, boolean usePagingEvict, Long offset, Long limit) throws WSBusinessException {
        // A null limit becomes 0 rows, and larger values are clamped to Integer.MAX_VALUE. When
        // the call comes through list, checkListRequest has already held the limit to 1..25, so
        // for example limit 20 gives 20 rows.
        int rows = (limit == null ? 0 : (int) Math.min(limit, Integer.MAX_VALUE));
        // intValue does no clamping, but checkListRequest keeps a non-null offset within
        // 0..Integer.MAX_VALUE. namedFilterName and usePagingEvict are not used for the page read.
        int offsetRows = (offset == null ? 0 : offset.intValue());

        return ((EFakturaKImportuBLImpl) voBl).readPage(offsetRows, rows).iterator();
    }

    private void checkListRequest(RequestArgs requestArgs, Long limit, Long offset, ParametersHolder requestParameters) throws WSBusinessException {
        // The code dereferences ListParameters without a null check, so the holder must contain
        // it.
        ListParameters listParameters = requestParameters.getParameter(ListParameters.class);

        // Any one of these, such as a quick filter with a single entry or an order array of length
        // 1, rejects the whole request.
        if (
                WSValidationUtil.isNotBlank(listParameters.getFilterRules())
                        || WSValidationUtil.isNotBlank(listParameters.getFullTextQuery())
                        || WSValidationUtil.isNotBlank(listParameters.getNamedFilter())
                        || (listParameters.getQuickFilter() != null && !listParameters.getQuickFilter().isEmpty())
                        || (listParameters.getOrder() != null && listParameters.getOrder().length > 0)
        ) {
            throw idsAndFiltersUnsupported(requestArgs);
        }

        // A null offset or limit counts as unset. When set, offset must be 0..Integer.MAX_VALUE
        // and limit 1..25. For example, limit 50 or offset -1 throws, and limit 25 with offset 0
        // passes.
        if ((offset != null && (offset < 0 || offset > Integer.MAX_VALUE)) || (limit != null && (limit < 1 || limit > 25))) {
            WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
            // The %p placeholders of the localized message receive Integer.MAX_VALUE and 25, the
            // same bounds checked above.
            throw new WSBusinessException(
                    voBL.getMessage(
                            "eFakturaKImportuStrankovani",
                            "Stránkování seznamu e-faktur k importu musí mít offset od 0 do %p a limit od 1 do %p.",
                            Integer.MAX_VALUE, 25
                    )
            );
        }
    }
}
