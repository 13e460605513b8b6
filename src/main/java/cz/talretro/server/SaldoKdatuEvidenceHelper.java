/*
 * Configures a balance-as-of-date listing on a SaldoKdatuBLImpl and produces its sum groups.
 * initBL parses the date, validates and sets the optional modules and accounting flag, then
 * rebuilds the business object's parameters. getSumace builds a SaldoKdatuSumaceHelper over the
 * business object for the request context and returns its sum info.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.ListParameters;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SaldoKdatuEvidence;
import cz.talretro.api.SumaceGroup;
import cz.talretro.net.server.http.error.IllegalParameterFormatException;
import cz.talretro.net.server.http.error.UnsupportedParameterValueException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.vyk.impl.SaldoKdatuBLImpl;
import cz.talretro.service.vyk.impl.SaldoKdatuSumaceHelper;
import cz.talretro.util.WSFormatUtil;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class SaldoKdatuEvidenceHelper extends SumaceEvidenceHelper implements SaldoKdatuEvidence {

	public SaldoKdatuEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
		super(companyContext, formId, evidenceType, evidenceName);
	}

	/**
	 * A date that fails to parse becomes IllegalParameterFormatException for "datum" with the
	 * yyyy-MM-dd pattern. A null moduly or dleUcto leaves that setting untouched, while an empty
	 * module list passes validation and is set as an empty array; rebuildParameters runs last,
	 * after all setters.
	 */
	public void initBL(String datum, List<String> moduly, Boolean dleUcto, RequestContext requestContext) throws WSBusinessException {
		SaldoKdatuBLImpl voBL = (SaldoKdatuBLImpl) getVoBL(requestContext);

		Calendar parseDatum;
		try {
			parseDatum = WSFormatUtil.parseShortUrlDate(datum);
		} catch (ParseException e) {
			throw new IllegalParameterFormatException("datum", new String[]{"yyyy-MM-dd"});
		}
		voBL.setDatum(parseDatum);

		if (moduly != null) {
			List<String> pripustneModuly = Arrays.asList(SaldoKdatuBLImpl.VSECHNY_MODULY);
			if (!pripustneModuly.containsAll(moduly)) {
				throw new UnsupportedParameterValueException("modul", pripustneModuly);
			}
			voBL.setModuly(moduly.toArray(new String[] {}));
		}

		if (dleUcto != null) {
			voBL.setDleUcto(dleUcto);
		}

		voBL.rebuildParameters();
	}

	@Override
	public Collection<SumaceGroup> getSumace(RequestArgs requestArgs, ListParameters listParameters) throws WSBusinessException {
		SaldoKdatuBLImpl voBL = (SaldoKdatuBLImpl) getVoBL(requestArgs.getRequestContext());
		SaldoKdatuSumaceHelper sumHelper = new SaldoKdatuSumaceHelper(voBL);
		return sumHelper.createSumyInfo();
	}
}
