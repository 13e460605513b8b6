/*
 * Serves address-book records (Adresar) as an evidence that can be nested under a parent record.
 * The request-level methods first get the business layer with
 * getVoBL(requestArgs.getRequestContext()) and then either read from it or hand work to it.
 * getCollection supplies the nested records, which come only from a CenHlad parent. getRelations
 * adds a price-level relation. aktualizovatVse narrows the business layer by an optional filter
 * and merges the results of its batches into one ImportResultsStats. composeUrlForRoger builds a
 * URL from the company IC, the license id and the user code.
 */
package cz.talretro.server;

import cz.talretro.WSProject;
import cz.talretro.api.AdresarEvidence;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.ImportResultsStats;
import cz.talretro.api.ImportStats;
import cz.talretro.api.ListParameters;
import cz.talretro.api.RequestArgs;
import cz.talretro.dao.WSDaoLocalizedException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.adr.impl.AdresarBLImpl;
import cz.talretro.service.adr.impl.AdresarSearch;
import cz.talretro.service.adr.impl.SouhrnInfoHelper;
import cz.talretro.stapler.export.XMLStreamReaderWrapperImpl;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSValidationUtil;
import cz.talretro.vo.SouhrnInfo;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.cen.CenHlad;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdresarEvidenceHelper extends EvidenceHelperWithParent<WSValueObject> implements AdresarEvidence {

    @SuppressWarnings("hiding")
    private static final Logger LOG = LoggerFactory.getLogger(AdresarEvidenceHelper.class);

    /**
     * Top-level form: the parent is null, so getCollection returns an empty set.
     */
    public AdresarEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {

        super(companyContext, null, formId, evidenceType, evidenceName);
    }

    /**
     * Nested form: the form id and evidence type are fixed, and the type's own path becomes the
     * evidence name.
     */
    public AdresarEvidenceHelper(CompanyContextImpl companyContext, WSValueObject parent) {

        super(companyContext, parent, 4002, EvidenceType.ADRESAR, EvidenceType.ADRESAR.getPath());
    }

    /* (non-Javadoc)
     * @see cz.talretro.server.EvidenceHelperWithParent#getCollection(cz.talretro.service.WSValueObjectBL)
     */
    @Override
    protected Set<Adresar> getCollection(WSValueObjectBL voBL) throws WSBusinessException {

        // Only a CenHlad parent supplies records, namely its firmy set. Any other parent,
        // including null, gets a new empty set.
        if (getParent() instanceof CenHlad) {
            return ((CenHlad) getParent()).getFirmy();
        } else {
            return new HashSet<Adresar>();
        }
    }

    @Override
    public SouhrnInfo getSouhrnInfo(RequestArgs requestArgs, Object obj) {

        try {
            // obj must be an Adresar, or the cast throws ClassCastException. The checked
            // WSBusinessException is wrapped in a RuntimeException because this override declares
            // no checked exceptions.
            Adresar adr = (Adresar) obj;
            WSProject project = getVoBL(requestArgs.getRequestContext()).getProject();
            return SouhrnInfoHelper.getSouhrnInfo(project, adr);
        } catch (WSBusinessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<String, Evidence> getRelations(RequestArgs requestArgs, WSValueObject parent, boolean addAliases) throws WSDaoLocalizedException {

        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        Map<String, Evidence> em = super.getRelations(requestArgs, parent, addAliases);
        // The cenHladiny relation is added only when the business layer is an AdresarBLImpl and
        // the project grants read privilege 6002. Otherwise the map is returned exactly as the
        // superclass built it.
        if ((voBL instanceof AdresarBLImpl) && baseService.getProject().hasReadPrivilege(6002)) {
            em.put("cenHladiny", new CenHladEvidenceHelper(companyContext, parent));
        }
        return em;
    }

    @Override
    public ImportResultsStats aktualizovatVse(RequestArgs requestArgs, String filter) throws WSBusinessException {

        AdresarBLImpl voBL = (AdresarBLImpl) getVoBL(requestArgs.getRequestContext());
        
        // A filter matching EvidenceResource.FILTER has its first group applied as filter rules
        // through prepareFilter. A string of digits becomes an id filter, so "123" becomes
        // eq("id", 123); a digit string outside the int range makes parseInt throw
        // NumberFormatException. Any other non-empty string adds no filter, and neither does an
        // empty one.
        if (StringUtils.isNotEmpty(filter)) {
            Matcher filterMatcher = EvidenceResource.FILTER.matcher(filter);
            if (filterMatcher.matches()) {
                ListParameters listParams = new ListParameters();
                listParams.setFilterRules(filterMatcher.group(1));
                prepareFilter(requestArgs, requestArgs.getRequestContext(), voBL, listParams, false);
            } else if (WSValidationUtil.isDigit(filter)) {
                voBL.putSecondaryFilter(WSFilters.eq("id", Integer.parseInt(filter)));
            }
        }

        // nacti existujici adr:
        List<AdresarSearch.Kondenzat> kondenzaty = voBL.getAdrSearchKondenzat(1000);
        // vytvor vystupni vysledky:
        ImportResultsStats irs = new ImportResultsStats(new ArrayList<>(), new ImportStats());

        // Each batch's stats are added to the running totals and its results are appended. An
        // empty list returns empty results with a new ImportStats.
        for (AdresarSearch.Kondenzat kondenzat : kondenzaty) {
            ImportResultsStats batchStats = voBL.aktualizovatDavkuVseInternet(kondenzat);
            irs.getImportStats().addStats(batchStats.getImportStats());
            irs.getResults().addAll(batchStats.getResults());
        }

        return irs;
    }

    @Override
    public String composeUrlForRoger(RequestArgs requestArgs, WSIdable adresar) throws WSBusinessException {

        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        UctoProject project = (UctoProject) voBL.getProject();

        // Trimming to null makes a blank or whitespace-only IC count as missing, which raises the
        // localized not-null validation message with the field's title.
        String ic = WSStringUtils.trimToNull(((Adresar) adresar).getIc());

        if (ic == null) {
            throw new WSBusinessException(voBL.getMessage("validace.notNull", "Pole '%p' mus\u00ed b\u00fdt vypln\u011bno.",
                    voBL.getPropertyTitle("ic")));
        }

        String id = project.getLicense().getId();
        String kod = project.getUzivatel().getKod();

        return "https://support.vendor.example/remote/roger/?ic=" + ic + "&license=" + id + "&user=" + kod;
    }

    @Override
    public List<String> updateCompanies(XMLStreamReaderWrapperImpl reader, int batchSize, boolean cancel,
                                  RequestArgs requestArgs)
            throws WSBusinessException {

        // The cast requires the business layer to be an AdresarBLImpl. Reading, batching and
        // cancelling are all left to it.
        AdresarBLImpl voBL = (AdresarBLImpl) getVoBL(requestArgs.getRequestContext());
        return voBL.updateCompanies(reader, batchSize, cancel);
    }
}
