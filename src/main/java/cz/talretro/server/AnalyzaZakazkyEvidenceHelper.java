/*
 * Exposes the AnalyzaZakazkyEvidence API on top of an AnalyzaZakazkyBLImpl business object fetched
 * from the base class for each request. The setter methods turn string parameters into filter
 * values and pass them to the matching setFiltr* method. Dates are parsed from yyyy-MM-dd strings,
 * and codes are resolved to value objects through findObjectsLikeImport. The overriding getVoBL
 * also fixes the sort order, limits accounts to those from readNaklVynosUcty(false) and calls
 * rebuildParameters before handing the business object on.
 */
package cz.talretro.server;

import cz.talretro.api.AnalyzaZakazkyEvidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestContext;
import cz.talretro.dao.query.IOrder;
import cz.talretro.dao.query.WSOrder;
import cz.talretro.net.server.http.error.IllegalParameterFormatException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSBusinessRTException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.ucto.impl.UcetBLImpl;
import cz.talretro.service.vyk.impl.AnalyzaZakazkyBLImpl;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.vo.ucto.Cinnost;
import cz.talretro.vo.ucto.Stredisko;
import cz.talretro.vo.ucto.Ucet;
import cz.talretro.vo.ucto.Zakazka;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

public class AnalyzaZakazkyEvidenceHelper extends EvidenceHelper implements AnalyzaZakazkyEvidence {
	public AnalyzaZakazkyEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType,
			String evidenceName) {
		super(companyContext, formId, evidenceType, evidenceName);
	}

	/**
	 * Calls the base getVoBL directly, so the setters get the business object without the order
	 * and account filter that this class's getVoBL override adds.
	 */
	private AnalyzaZakazkyBLImpl getAnalyzaBL(RequestContext requestContext) {
		return (AnalyzaZakazkyBLImpl) super.getVoBL(requestContext);
	}

	@Override
	public void setFiltrDatumUctovani(String uctovaniOd, String uctovaniDo, RequestContext requestContext) throws WSBusinessException {
		// Both bounds are parsed before the filter is set, so a bad uctovaniDo leaves the filter
		// unchanged even when uctovaniOd is valid; each format error names its own parameter and
		// the yyyy-MM-dd pattern.
		Calendar ucOd;
		try {
			ucOd = WSFormatUtil.parseShortUrlDate(uctovaniOd);
		} catch (ParseException e) {
			throw new IllegalParameterFormatException("uctovaniOd", new String[]{"yyyy-MM-dd"});
		}
		Calendar ucDo;
		try {
			ucDo = WSFormatUtil.parseShortUrlDate(uctovaniDo);
		} catch (ParseException e) {
			throw new IllegalParameterFormatException("uctovaniDo", new String[]{"yyyy-MM-dd"});
		}
		getAnalyzaBL(requestContext).setFiltrDatumUctovani(ucOd, ucDo);
	}

	@Override
	public void setStrediska(List<String> strediska, RequestContext requestContext) throws WSBusinessException {
		// Resolves the strings to Stredisko objects with findObjectsLikeImport; the list becomes
		// an array because setFiltrStrediska takes one.
		List<Stredisko> strediskaVO = findObjectsLikeImport(20001, "stredisko", strediska, requestContext);
		AnalyzaZakazkyBLImpl analyzaBL = getAnalyzaBL(requestContext);
		analyzaBL.setFiltrStrediska(strediskaVO.toArray(new Stredisko[0]));
	}

	@Override
	public void setZakazky(List<String> zakazky, RequestContext requestContext) throws WSBusinessException {
		List<Zakazka> zakazkyVO = findObjectsLikeImport(20002, "zakazka", zakazky, requestContext);
		AnalyzaZakazkyBLImpl analyzaBL = getAnalyzaBL(requestContext);
		analyzaBL.setFiltrZakazky(zakazkyVO.toArray(new Zakazka[]{}));
	}

	@Override
	public void setCinnosti(List<String> cinnosti, RequestContext requestContext) throws WSBusinessException {
		List<Cinnost> cinnostiVO = findObjectsLikeImport(20013, "cinnost", cinnosti, requestContext);
		AnalyzaZakazkyBLImpl analyzaBL = getAnalyzaBL(requestContext);
		analyzaBL.setFiltrCinnosti(cinnostiVO.toArray(new Cinnost[]{}));
	}

	@Override
	public WSValueObjectBL getVoBL(RequestContext requestContext) {
		AnalyzaZakazkyBLImpl analyzaBL = getAnalyzaBL(requestContext);
		// Rows are ordered by zakazka, then ucet, then datUcto, all ascending.
		analyzaBL.setOrder(new IOrder[]{
				WSOrder.asc("zakazka"),
				WSOrder.asc("ucet"),
				WSOrder.asc("datUcto")
		});
		try {
			// The business object under number 2001 is cast to UcetBLImpl to read accounts; that
			// list becomes the account filter, with the first two filter arguments left null.
			List<Ucet> ucty = ((UcetBLImpl) analyzaBL.getVoBL(2001)).readNaklVynosUcty(false);
			analyzaBL.setFiltrUcty(null, null, ucty.toArray(new Ucet[]{}));
		} catch (WSBusinessException e) {
			// The checked exception is wrapped in the runtime WSBusinessRTException because
			// getVoBL does not declare WSBusinessException; the message is localized, with a Czech
			// fallback.
			throw new WSBusinessRTException(analyzaBL.getMessage("ucetniDenikNacitaniChyba", "Chyba při načítání."), e);
		}
		// Runs last, after the order and the account filter are set.
		analyzaBL.rebuildParameters();
		return analyzaBL;
	}
}
