/*
 * Extends SumaceEvidenceHelper for PolDokl records with two VyrobniCislo sub-evidences and a list
 * of usable sazbaDph values for editing. getRelations first picks the business object that matches
 * the parent. If that object supports VyrobniCislo and the project grants read privilege 7010, it
 * registers a nested VyrobniCislaEvidenceHelper under vyrobniCislaPrijata and another under
 * vyrobniCislaVydana. The nested helper reads its set from the parent PolDokl through the business
 * object's VyrobniCislaHelper and chooses the set by its own evidence name. getEditInfo fills the
 * sazbaDph possible values from SazbaDphBLImpl.
 */
package cz.talretro.server;

import cz.talretro.api.EditInfo;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;
import cz.talretro.dao.WSDaoLocalizedException;
import cz.talretro.dao.query.IOrder;
import cz.talretro.dao.query.WSOrder;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.PolDoklBLImpl;
import cz.talretro.service.nast.impl.SazbaDphBLImpl;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.dok.PolDokl;
import cz.talretro.vo.nast.SazbaDph;
import cz.talretro.vo.skl.VyrobniCislo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pomocna implementace evidence {@link PolDokl}.
 * 
 */
public class PolDoklEvidenceHelper extends SumaceEvidenceHelper
{

	/**
	 * Vytvari novou instanci implementace evidence {@link PolDokl}.
	 * 
	 * @param companyContext kontext dat spolecnosti, do ktereho patri tato evidence
	 * @param formId formId
	 * @param evidenceType type
	 * @param evidenceName name
	 */
	public PolDoklEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName)
	{
		super(companyContext, formId, evidenceType, evidenceName);
	}

	@Override
	public Map<String, Evidence> getRelations(RequestArgs requestArgs, WSValueObject parent, boolean addAliases) throws WSDaoLocalizedException
	{
		PolDoklBLImpl polDoklBL = null;
		// With no parent, the helper's own business object is used. A PolDokl parent selects the
		// business object for the form id derived from its module. Any other parent leaves it
		// null; super.getRelations still receives that null, and the VyrobniCislo relations are
		// skipped.
		if (parent == null)
		{
			polDoklBL = (PolDoklBLImpl) getVoBL(requestArgs.getRequestContext());
		}
		else if (parent instanceof PolDokl)
		{
			int polDoklFormId = PolDoklBLImpl.getPolDoklFormId(((PolDokl) parent).getModul());
			polDoklBL = (PolDoklBLImpl) getVoBL(requestArgs.getRequestContext()).getVoBL(polDoklFormId);
		}
		Map<String, Evidence> em = super.getRelations(requestArgs, parent, addAliases, polDoklBL);
		if (polDoklBL != null && polDoklBL.isVyrobniCislaSupported() && baseService.getProject().hasReadPrivilege(7010))
		{
			// Both entries share the same parent and business object and differ only in name,
			// which the nested getCollection uses to choose the set.
			em.put("vyrobniCislaPrijata", new VyrobniCislaEvidenceHelper(companyContext, parent, polDoklBL, "vyrobniCislaPrijata"));
			em.put("vyrobniCislaVydana", new VyrobniCislaEvidenceHelper(companyContext, parent, polDoklBL, "vyrobniCislaVydana"));
		}
		return em;
	}

	@Override
	public Map<String, EditInfo> getEditInfo(RequestArgs requestArgs, Object aValueObject) throws WSBusinessException
	{
		Map<String, EditInfo> result = super.getEditInfo(requestArgs, aValueObject);
		EditInfo editInfo = result.get("sazbaDph");
		// The sazbaDph entry is created if the parent class supplied none, and its possible values
		// are replaced on every call.
		if (editInfo == null)
		{
			editInfo = new EditInfo();
			result.put("sazbaDph", editInfo);
		}
		editInfo.setPossibleValues(getPouzitelneSazbyDph(getVoBL(requestArgs.getRequestContext())));
		return result;
	}

	/**
	 * Metoda vraci seznam pouzitelnych sazeb DPH, ktere vrati na formular
	 * v sekci edit-info u pole sazbaDph.
	 * 
	 * @param voBl instance value objekt BL, ze ktere lze zjistit moduly apod.
	 * @return seznam pouzitelnych sazeb DPH
	 * @throws WSBusinessException chyba pri zjistovani sazeb
	 */
	@SuppressWarnings("unchecked")
	private List<WSIdable> getPouzitelneSazbyDph(WSValueObjectBL voBl) throws WSBusinessException
	{
		SazbaDphBLImpl sazbaVoBl = (SazbaDphBLImpl) voBl.getVoBL(1003);
		// sazby se zjistuji k aktualnimu datu
		Calendar datum = Calendar.getInstance();
		Map<String, SazbaDph> sazbaDphMap = sazbaVoBl.findSazbyDph(datum);

		List<WSIdable> result = new ArrayList<WSIdable>();

		// zakladni, snizena a osvobozena sazba
		result.add(sazbaDphMap.get("typSzbDph.dphZakl"));
		result.add(sazbaDphMap.get("typSzbDph.dphSniz"));
		result.add(sazbaDphMap.get("typSzbDph.dphOsv"));

		// ostatni sazby serazene od nejnovejsi platnosti
		sazbaVoBl.setOrder(new IOrder[] { WSOrder.desc("platiDoData") });
		List<SazbaDph> allSazbyDph = sazbaVoBl.findAllSazbyDph(datum, null, null, true);
		
		// removeAll compares by SazbaDph equals and drops the rates already listed above, so no
		// rate appears twice.
		allSazbyDph.removeAll(result);
		// The null separator is added only when other rates remain. For example, three listed
		// rates and two others give 3 + 1 + 2 = 6 entries, while no others give just 3.
		if (allSazbyDph.size() > 0)
		{
			result.add(null); // oddelovac
			result.addAll(allSazbyDph);
		}
		return result;
	}

	
	/**
	 * Exposes the VyrobniCislo set of one parent PolDokl as a sub-evidence. The form id 7010 and
	 * the VYROBNI_CISLA type are fixed, and only the name differs between instances.
	 */
	public static class VyrobniCislaEvidenceHelper extends EvidenceHelperWithParent<WSValueObject>
	{

		private static final Logger LOG = LoggerFactory.getLogger(VyrobniCislaEvidenceHelper.class);
		/**
		 * The raw parent, which getParent caches in polDokl once it proves to be a PolDokl.
		 */
		private final Object parent;
		private final PolDoklBLImpl polDoklBL;
		private PolDokl polDokl;

		public VyrobniCislaEvidenceHelper(CompanyContextImpl companyContext, WSValueObject parent, PolDoklBLImpl polDoklBL, String evidenceName)
		{
			super(companyContext, parent, 7010, EvidenceType.VYROBNI_CISLA, evidenceName);
			this.parent = parent;
			this.polDoklBL = polDoklBL;
		}

		@Override
		public PolDokl getParent()
		{
			LOG.trace("getParent()");
			// Casts the raw parent lazily. A null or non-PolDokl parent makes this return null on
			// every call.
			if (polDokl == null && (parent instanceof PolDokl))
			{
				polDokl = (PolDokl)parent;
			}
			return polDokl;
		}

		@Override
		public String getSubEvidenceCollectionName() throws WSBusinessException
		{
			return evidenceName;
		}

		@Override
		protected Set<VyrobniCislo> getCollection(WSValueObjectBL voBL) throws WSBusinessException
		{
			LOG.debug("getCollection(voBL={})", voBL);
			if (getParent() != null)
			{
				// Only the exact name vyrobniCislaPrijata passes true to getVyrobniCisla. Any
				// other name, vyrobniCislaVydana included, passes false.
				boolean prijata = "vyrobniCislaPrijata".equals(evidenceName);
				return this.polDoklBL.getVyrobniCislaHelper().getVyrobniCisla(getParent(), prijata);
			}
			// Without a PolDokl parent the result is the shared immutable empty set.
			return Collections.emptySet();
		}

	}

}
