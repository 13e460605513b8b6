/*
 * Base for the NeuhrazenePoSplatnosti evidence helpers. It narrows the inherited BL to
 * NeuhrazenePoSplatnostiAbstractBLImpl, forwards year, month and quarter selections to it, and
 * maps a document module to its tax evidence type.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestContext;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.vyk.impl.NeuhrazenePoSplatnostiAbstractBLImpl;
import cz.talretro.vo.Modul;

import org.apache.commons.lang3.StringUtils;

public abstract class NeuhrazenePoSplatnostiAbstractEvidenceHelper extends EvidenceHelper {

	protected NeuhrazenePoSplatnostiAbstractEvidenceHelper(CompanyContextImpl companyContext, int formId,
			EvidenceType evidenceType, String evidenceName) {
		super(companyContext, formId, evidenceType, evidenceName);
	}

	/**
	 * A blank year leaves the current selection unchanged; non-numeric text makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	public void setYear(String year, RequestContext requestContext) throws WSBusinessException {
		if (StringUtils.isNotBlank(year)) {
			getNeuhrazenePoSplatnostiBL(requestContext).setSelectedYear(Integer.parseInt(year));
		}
	}

	/**
	 * Same rules as setYear, for the month selection.
	 */
	public void setMonth(String month, RequestContext requestContext) throws WSBusinessException {
		if (StringUtils.isNotBlank(month)) {
			getNeuhrazenePoSplatnostiBL(requestContext).setSelectedMonth(Integer.parseInt(month));
		}
	}

	/**
	 * Same rules as setYear, for the quarter selection.
	 */
	public void setQuarter(String quarter, RequestContext requestContext) throws WSBusinessException {
		if (StringUtils.isNotBlank(quarter)) {
			getNeuhrazenePoSplatnostiBL(requestContext).setSelectedQuarter(Integer.parseInt(quarter));
		}
	}

	public void calculateDates(RequestContext requestContext) throws WSBusinessException {
		getNeuhrazenePoSplatnostiBL(requestContext).calculateDates();
	}

	/**
	 * TXP modules map to UPLATNENI_DANE_POHL and TXZ modules to UPLATNENI_DANE_ZAV; every other
	 * module gives null.
	 */
	public static EvidenceType getDokladEvidenceTypeForTax(String modul) {
		Modul m = Modul.of(modul);
		if (m.isTxp()) {
			return EvidenceType.UPLATNENI_DANE_POHL;
		} else if (m.isTxz()) {
			return EvidenceType.UPLATNENI_DANE_ZAV;
		} else {
			return null;
		}
	}

	/**
	 * Calls super.getVoBL, not the override below, so fetching the BL here never triggers
	 * rebuildParameters.
	 */
	protected NeuhrazenePoSplatnostiAbstractBLImpl<?> getNeuhrazenePoSplatnostiBL(
			RequestContext requestContext) {
		return (NeuhrazenePoSplatnostiAbstractBLImpl<?>) super.getVoBL(requestContext);
	}

	/**
	 * Each call rebuilds the BL's parameters before returning it, so code that goes through
	 * getVoBL always gets a rebuilt BL.
	 */
	@Override
	public WSValueObjectBL getVoBL(RequestContext requestContext) {
		NeuhrazenePoSplatnostiAbstractBLImpl<?> bl = getNeuhrazenePoSplatnostiBL(requestContext);
		bl.rebuildParameters();
		return bl;
	}
}
