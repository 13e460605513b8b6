/*
 * Builds the list of report sets ("sestavy") for a form, together with the printable reports of
 * each set, and registers two child relations on a set. sestavaFormData reads sets through the
 * 3102 business layer under a temporary sort order and then drops those the layer hides. For each
 * remaining set it collects report descriptors, falling back to the evidence's own reports, and
 * trims their languages to those the set supports. getExtraRelations adds factories that open
 * sub-evidences of the parent set on demand.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RelationsConstants;
import cz.talretro.api.ReportDescriptor;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SestavaApi;
import cz.talretro.api.SestavaEvidence;
import cz.talretro.api.SestavaFormData;
import cz.talretro.dao.query.IOrder;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSOrder;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.service.WSAccessDeniedException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.uses.impl.SestavaBLImpl;
import cz.talretro.service.uses.impl.SestavaReportAdapterImpl;
import cz.talretro.vo.WSRelation;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.uses.Sestava;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class SestavaEvidenceHelper extends EvidenceHelper implements SestavaEvidence {

	public SestavaEvidenceHelper(
			CompanyContextImpl companyContext,
			int formId,
			EvidenceType evidenceType, 
			String evidenceName
	) {
		super(companyContext, formId, evidenceType, evidenceName);
	}

	@Override
	protected Map<WSRelation, EvidenceFactory> getExtraRelations(RequestArgs args, WSValueObjectBL voBL, final WSValueObject parent) {
		// Starts from the inherited relation map so the base relations stay available, and only
		// adds to it.
		final Map<WSRelation, EvidenceFactory> relations = super.getExtraRelations(args, voBL, parent);
		// The factory runs only when the relation is requested; at that point the parent must be a
		// Sestava, otherwise the cast fails.
		relations.put(new WSRelation(3108, RelationsConstants.UMISTENI_UCTU, ""),
						  () -> new UmisteniUctuEvidenceHelper(companyContext, (Sestava) parent, getEvidenceType()));
		relations.put(new WSRelation(3109, RelationsConstants.PRICTENI_ROZDILU, ""),
						  () -> new PricteniRozdiluEvidenceHelper(companyContext, (Sestava) parent, getEvidenceType()));
		return relations;
	}

	/**
	 * Returns an entry for every visible set; each entry carries the set's period fields, its
	 * calculation data and its filtered reports, with the last constructor argument left null.
	 */
	public SestavaFormData sestavaFormData(RequestContext context, SestavaType type, Integer rok) throws WSBusinessException {
		SestavaBLImpl sestavaBL = (SestavaBLImpl) getVoBL(context).getVoBL(3102);
		List<Sestava> sestavy;
		// The business layer instance carries a sort order, so the current one is saved here and
		// put back after the read.
		IOrder[] puvOrder = sestavaBL.getOrder();
		try {
			// Standard sets sort first (descending on the boolean), and within each group sets
			// sort by code.
			sestavaBL.setOrder(WSOrder.desc("standard"), WSOrder.asc("kod"));
			// STANDARD reads rows with standard = true and USER reads rows with standard = false;
			// any other type, including null, reads every set.
			if (SestavaType.STANDARD.equals(type) || SestavaType.USER.equals(type)) {
				sestavy = sestavaBL.readTO(WSFilters.eq("standard", SestavaType.STANDARD.equals(type)));
			} else {
				sestavy = sestavaBL.readAll();
			}
		} finally {
			// Restoring in finally leaves the layer's order as it was, even when the read throws.
			sestavaBL.setOrder(puvOrder);
		}
		// The read privilege on form 3102 is checked only after the rows have been loaded; without
		// it the whole call fails and returns nothing.
		if (!sestavaBL.getUctoProject().hasReadPrivilege(3102)) {
			throw new WSAccessDeniedException(sestavaBL.getMessage("akcePristupOdepren", "K této akci nemáte přístup."));
		}

		List<SestavaApi> result = new ArrayList<>();
		for (Sestava sestava : sestavy) {
			if (!sestavaBL.showSestavaInFormData(sestava)) {
				continue;
			}
			SestavaReportAdapterImpl sestavaReportAdapter = sestavaBL.getReportAdapter();
			List<WSReportDescriptor> wsreporty = sestavaReportAdapter.getReports(sestava);
			Collection<ReportDescriptor> reporty = new ArrayList<>();

			// A set with no reports of its own receives the evidence-wide report list instead.
			if (!wsreporty.isEmpty()) {
				for (WSReportDescriptor wsReportDescriptor : wsreporty) {

					ReportDescriptor report = convertReportDescriptor(wsReportDescriptor, sestavaBL, context);
					reporty.add(report);
				}
			} else {
				reporty =  getReports(context);
			}

			List<String> languages = sestavaBL.getSupportedLanguages(sestava);
			// The descriptors are changed in place, so this also narrows the fallback list
			// returned by getReports.
			reporty = reduceReportLanguages(reporty, languages);

			String displayName = sestavaBL.createDisplayName(sestava);
			SestavaApi sestavaApi = new SestavaApi(sestava.getId(), sestava.getKod(), displayName, sestava.getTypSesK(), sestava.getRokOd(), sestava.getMesicOd(), sestava.getRokDo(), sestava.getMesicDo(), sestava.getPredRokOd(), sestava.getPredMesicOd(), sestava.getPredRokDo(), sestava.getPredMesicDo(), sestava.getDatVypocet(), sestava.getTypVypSestavyK(), sestava.isStandard(), reporty, null);
			result.add(sestavaApi);
		}
		return new SestavaFormData(result);
	}

	/**
	 * Keeps, in each descriptor, only the languages whose code appears in the given list, and
	 * returns the same collection. For example, languages [cs, en] with a report in cs, de and en
	 * leave cs and en. A null or empty collection is returned unchanged.
	 */
	private Collection<ReportDescriptor> reduceReportLanguages(Collection<ReportDescriptor> reports, List<String> languages) {
		if (reports == null || reports.isEmpty()) {
			return reports;
		}
		for (ReportDescriptor reportDescriptor : reports) {
			ArrayList<ReportDescriptor.ReportLanguage> reducedLanguages = new ArrayList<>();
			for (ReportDescriptor.ReportLanguage reportLanguage : reportDescriptor.languages) {
				if (languages.contains(reportLanguage.code)) {
					reducedLanguages.add(reportLanguage);
				}
			}
			// The field is replaced with a new list, so the descriptor's previous language list is
			// not modified.
			reportDescriptor.languages = reducedLanguages;
		}
		return reports;
	}
}
