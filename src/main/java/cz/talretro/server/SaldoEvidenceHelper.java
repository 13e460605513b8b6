/*
 * Collects filter values for an account-movement listing through its setters, then in initBL turns
 * them into filters on a PohybyNaUctechBLImpl. The setters only store raw values; parsing, lookups
 * and validation all happen in initBL. initBL clears the business object's parameters first,
 * applies each filter that has a value, and rebuilds the parameters last, so the setters must be
 * called before initBL to take effect. Invalid input surfaces as
 * UnsupportedParameterValueException, IllegalParameterFormatException or WSBusinessException
 * naming the offending parameter.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SaldoEvidence;
import cz.talretro.api.StavZauctovani;
import cz.talretro.net.server.http.error.IllegalParameterFormatException;
import cz.talretro.net.server.http.error.UnsupportedParameterValueException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.ucto.impl.UcetBLImpl;
import cz.talretro.service.vyk.impl.PohybyNaUctechBLImpl;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSUtils;
import cz.talretro.vo.WSLokCiselnik;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.ucto.Stredisko;
import cz.talretro.vo.ucto.Ucet;
import cz.talretro.vo.ucto.Zakazka;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SaldoEvidenceHelper extends EvidenceHelper implements SaldoEvidence {

	/**
	 * Every filter field starts as null, and a null, empty or blank value leaves its filter
	 * unapplied; the exceptions are the account filter and the payment state, which are always
	 * passed on, possibly as null.
	 */
	private String stavUhrady;
	private String uctyFilter;
	private String protiuctyFilter;
	private String datumUctovaniOd;
	private String datumUctovaniDo;
	private String datumVystaveniOd;
	private String datumVystaveniDo;
	private List<String> moduly;
	private Double castkaMDOd;
	private Double castkaMDDo;
	private Double castkaMDMenOd;
	private Double castkaMDMenDo;
	private Double castkaDalOd;
	private Double castkaDalDo;
	private Double castkaDalMenOd;
	private Double castkaDalMenDo;
	private List<String> strediska;
	private List<String> zakazky;
	private List<String> firmy;
	private StavZauctovani stavZauctovani;
	private String popis;
	private String cisloDokladu;
	private String varSymbol;
	private String parSymbol;

	public SaldoEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
		super(companyContext, formId, evidenceType, evidenceName);
	}

	public void setStavUhrady(final String stavUhrady) {
		this.stavUhrady = stavUhrady;
	}

	public void setFiltrUcty(final String uctyFilter) {
		this.uctyFilter = uctyFilter;
	}

	public void setFiltrProtiucty(final String protiuctyFilter) {
		this.protiuctyFilter = protiuctyFilter;
	}

	public void setFiltrDatumUctovani(final String datumOd, final String datumDo) {
		this.datumUctovaniOd = datumOd;
		this.datumUctovaniDo = datumDo;
	}

	public void setFiltrDatumVystaveni(final String datumOd, final String datumDo) {
		this.datumVystaveniOd = datumOd;
		this.datumVystaveniDo = datumDo;
	}

	public void setFiltrModuly(final List<String> moduly) {
		this.moduly = moduly;
	}

	public void setFiltrCastkaMD(final Double castkaOd, final Double castkaDo) {
		this.castkaMDOd = castkaOd;
		this.castkaMDDo = castkaDo;
	}

	public void setFiltrCastkaMDMen(final Double castkaOd, final Double castkaDo) {
		this.castkaMDMenOd = castkaOd;
		this.castkaMDMenDo = castkaDo;
	}

	public void setFiltrCastkaDal(final Double castkaOd, final Double castkaDo) {
		this.castkaDalOd = castkaOd;
		this.castkaDalDo = castkaDo;
	}

	public void setFiltrCastkaDalMen(final Double castkaOd, final Double castkaDo) {
		this.castkaDalMenOd = castkaOd;
		this.castkaDalMenDo = castkaDo;
	}

	public void setFiltrStrediska(final List<String> strediska) {
		this.strediska = strediska;
	}

	public void setFiltrZakazky(final List<String> zakazky) {
		this.zakazky = zakazky;
	}

	public void setFiltrFirmy(final List<String> firmy) {
		this.firmy = firmy;
	}

	public void setStavZauctovani(StavZauctovani stavZauctovani) {
		this.stavZauctovani = stavZauctovani;
	}

	public void setFiltrPopis(final String popis) {
		this.popis = popis;
	}

	public void setFiltrCisloDokladu(final String cisloDokladu) {
		this.cisloDokladu = cisloDokladu;
	}

	public void setFiltrVarSymbol(final String varSymbol) {
		this.varSymbol = varSymbol;
	}

	public void setFiltrParSymbol(final String parSymbol) {
		this.parSymbol = parSymbol;
	}

	/**
	 * Order matters: clearParameters drops values left by an earlier call, and rebuildParameters
	 * has to come after every setter so it sees each filter just set.
	 */
	public void initBL(RequestContext requestContext) throws WSBusinessException {
		PohybyNaUctechBLImpl voBL = (PohybyNaUctechBLImpl) getVoBL(requestContext);

		// saldokontni ucty pro filtr podle uctu
		List<Ucet> uctySaldo = ((UcetBLImpl) voBL.getVoBL(2001)).readSaldoUcty();

		voBL.clearParameters();
		setFiltrModuly(voBL);
		setFiltrDatumy(voBL);
		setFiltrUcty(voBL, uctySaldo);
		setFiltrCastky(voBL);
		setFiltrStrediska(voBL, requestContext);
		setFiltrZakazky(voBL, requestContext);

		if (stavZauctovani != null) {
			voBL.setStavZauctovani(stavZauctovani);
		}

		if (WSStringUtils.isNotBlank(popis)) {
			voBL.setFiltrPopis(popis);
		}

		setFiltrFirmy(voBL, requestContext);

		if (WSStringUtils.isNotBlank(cisloDokladu)) {
			voBL.setFiltrCisloDokladu(cisloDokladu);
		}

		if (WSStringUtils.isNotBlank(varSymbol)) {
			voBL.setFiltrVarSymbol(varSymbol);
		}

		if (WSStringUtils.isNotBlank(parSymbol)) {
			voBL.setFiltrParSymbol(parSymbol);
		}

		// Passed even when no state was given, in which case getUhrazeno yields null.
		voBL.setFiltrStavUhr(getUhrazeno());

		voBL.rebuildParameters();
	}

	/**
	 * Maps stavUhrady to a three-state value, ignoring case: "Uhrazeno" gives true, "NEUHRAZENO"
	 * gives false, and null or "" give null. A whitespace-only string is not empty, so it fails
	 * both comparisons and is rejected like any other unknown value, with the two accepted words
	 * listed.
	 */
	private Boolean getUhrazeno() {
		if (WSStringUtils.isNotEmpty(stavUhrady)) {
			if ("uhrazeno".equalsIgnoreCase(stavUhrady)) {
				return true;
			}
			if ("neuhrazeno".equalsIgnoreCase(stavUhrady)) {
				return false;
			}
			throw new UnsupportedParameterValueException("stavUhrady", new Object[]{"uhrazeno", "neuhrazeno"});
		}
		return null;
	}

	/**
	 * Modules are checked against the allowed codes before being handed over as an array; a null
	 * or empty list leaves the module filter unset.
	 */
	private void setFiltrModuly(final PohybyNaUctechBLImpl voBL) throws WSBusinessException {
		if (WSUtils.isNotEmpty(moduly)) {
			validateModuly(voBL);
			voBL.setFiltrModuly(moduly.toArray(new String[]{}));
		}
	}

	/**
	 * Each bound is parsed in its own try block, so a format error names exactly that parameter
	 * and the yyyy-MM-dd pattern. A range is set once at least one of its bounds parsed, and the
	 * other bound goes in as null; e.g. with only datumVystaveniDo given, the call is
	 * setFiltrDatumVystaveni(null, thatDate).
	 */
	private void setFiltrDatumy(final PohybyNaUctechBLImpl voBL) {
		Calendar datumUctovaniOdCal = null;
		Calendar datumUctovaniDoCal = null;
		Calendar datumVystaveniOdCal = null;
		Calendar datumVystaveniDoCal = null;
		try {
			if (WSStringUtils.isNotBlank(datumUctovaniOd)) {
				datumUctovaniOdCal = WSFormatUtil.parseShortUrlDate(datumUctovaniOd);
			}
		} catch (ParseException e) {
			throw new IllegalParameterFormatException("datumUctovaniOd", new String[]{"yyyy-MM-dd"});
		}
		try {
			if (WSStringUtils.isNotBlank(datumUctovaniDo)) {
				datumUctovaniDoCal = WSFormatUtil.parseShortUrlDate(datumUctovaniDo);
			}
		} catch (ParseException e) {
			throw new IllegalParameterFormatException("datumUctovaniDo", new String[]{"yyyy-MM-dd"});
		}
		try {
			if (WSStringUtils.isNotBlank(datumVystaveniOd)) {
				datumVystaveniOdCal = WSFormatUtil.parseShortUrlDate(datumVystaveniOd);
			}
		} catch (ParseException e) {
			throw new IllegalParameterFormatException("datumVystaveniOd", new String[]{"yyyy-MM-dd"});
		}
		try {
			if (WSStringUtils.isNotBlank(datumVystaveniDo)) {
				datumVystaveniDoCal = WSFormatUtil.parseShortUrlDate(datumVystaveniDo);
			}
		} catch (ParseException e) {
			throw new IllegalParameterFormatException("datumVystaveniDo", new String[]{"yyyy-MM-dd"});
		}
		if (datumUctovaniOdCal != null || datumUctovaniDoCal != null) {
			voBL.setFiltrDatumUctovani(datumUctovaniOdCal, datumUctovaniDoCal);
		}
		if (datumVystaveniOdCal != null || datumVystaveniDoCal != null) {
			voBL.setFiltrDatumVystaveni(datumVystaveniOdCal, datumVystaveniDoCal);
		}
	}

	/**
	 * The account filter is validated and then always passed along with the saldo accounts read in
	 * initBL, even when it is null or empty. The counter-account filter is applied only when
	 * non-empty, with null in place of a saldo account list.
	 */
	private void setFiltrUcty(final PohybyNaUctechBLImpl voBL, final List<Ucet> uctySaldo) throws WSBusinessException {
		validateFiltrUctu(uctyFilter, "filtrUcty", voBL);
		voBL.setFiltrUcty(uctyFilter, new Ucet[]{}, uctySaldo.toArray(new Ucet[]{}));

		if (WSStringUtils.isNotEmpty(protiuctyFilter)) {
			validateFiltrUctu(protiuctyFilter, "filtrProtiucty", voBL);
			voBL.setFiltrProtiucty(protiuctyFilter, new Ucet[]{}, null);
		}
	}

	/**
	 * A missing bound of a pair is replaced by 0.0; e.g. with only castkaMDOd = 150.0 set, the
	 * call is setFiltrCastkaMD(150.0, 0.0). A pair with both bounds null is skipped, and each of
	 * the four pairs is handled on its own.
	 */
	private void setFiltrCastky(final PohybyNaUctechBLImpl voBL) {
		if (castkaMDOd != null || castkaMDDo != null) {
			voBL.setFiltrCastkaMD(WSUtils.defaultIfNull(castkaMDOd, 0.0), WSUtils.defaultIfNull(castkaMDDo, 0.0));
		}
		if (castkaMDMenOd != null || castkaMDMenDo != null) {
			voBL.setFiltrCastkaMDMen(WSUtils.defaultIfNull(castkaMDMenOd, 0.0),
					WSUtils.defaultIfNull(castkaMDMenDo, 0.0));
		}
		if (castkaDalOd != null || castkaDalDo != null) {
			voBL.setFiltrCastkaDal(WSUtils.defaultIfNull(castkaDalOd, 0.0), WSUtils.defaultIfNull(castkaDalDo, 0.0));
		}
		if (castkaDalMenOd != null || castkaDalMenDo != null) {
			voBL.setFiltrCastkaDalMen(WSUtils.defaultIfNull(castkaDalMenOd, 0.0),
					WSUtils.defaultIfNull(castkaDalMenDo, 0.0));
		}
	}

	/**
	 * Centre codes are resolved to Stredisko objects through findObjectsLikeImport under the
	 * parameter name "stredisko", and the resolved list becomes the filter array; a null or empty
	 * list skips the lookup.
	 */
	private void setFiltrStrediska(final PohybyNaUctechBLImpl voBL, final RequestContext requestContext) throws WSBusinessException {
		if (WSUtils.isNotEmpty(strediska)) {
			List<Stredisko> strediskaVO = findObjectsLikeImport(20001, "stredisko", strediska, requestContext);
			voBL.setFiltrStrediska(strediskaVO.toArray(new Stredisko[]{}));
		}
	}

	/**
	 * Same pattern as the centre filter, resolving job codes to Zakazka objects under the
	 * parameter name "zakazka".
	 */
	private void setFiltrZakazky(final PohybyNaUctechBLImpl voBL, final RequestContext requestContext) throws WSBusinessException {
		if (WSUtils.isNotEmpty(zakazky)) {
			List<Zakazka> zakazkyVO = findObjectsLikeImport(20002, "zakazka", zakazky, requestContext);
			voBL.setFiltrZakazky(zakazkyVO.toArray(new Zakazka[]{}));
		}
	}

	/**
	 * Same pattern, resolving company codes to Adresar objects under the parameter name "firma".
	 */
	private void setFiltrFirmy(final PohybyNaUctechBLImpl voBL, final RequestContext requestContext) throws WSBusinessException {
		if (WSUtils.isNotEmpty(firmy)) {
			List<Adresar> firmyVO = findObjectsLikeImport(4002, "firma", firmy, requestContext);
			voBL.setFiltrFirmy(firmyVO.toArray(new Adresar[]{}));
		}
	}

	/**
	 * Builds the allowed list from the kod of each module that the business object reads, then
	 * requires every requested module to be in it, so duplicates in the request do no harm.
	 * Requesting a code absent from readModuly() throws, and the error carries the full allowed
	 * list.
	 */
	private void validateModuly(final PohybyNaUctechBLImpl voBL) throws WSBusinessException {
		List<String> pripustneModuly = new ArrayList<>();
		for (WSLokCiselnik modul : voBL.readModuly()) {
			pripustneModuly.add(modul.getKod());
		}
		if (!pripustneModuly.containsAll(moduly)) {
			throw new UnsupportedParameterValueException("modul", pripustneModuly);
		}
	}

	/**
	 * Looks up the accounts that match the filter; only a non-null empty result is an error, so a
	 * null result passes. The message key saldoFiltrUctyChybnyFiltr comes with a default text
	 * whose %p placeholder receives paramName, which tells the caller whether filtrUcty or
	 * filtrProtiucty failed.
	 */
	private void validateFiltrUctu(final String uctyFilter, final String paramName, final PohybyNaUctechBLImpl voBL)
			throws WSBusinessException {
		if (WSStringUtils.isNotEmpty(uctyFilter)) {
			UcetBLImpl ucetBl = (UcetBLImpl) voBL.getVoBL(2001);
			List<Ucet> ucty = ucetBl.readDleZadanychKodu(uctyFilter);
			if (ucty != null && ucty.isEmpty()) {
				throw new WSBusinessException(voBL.getMessage("saldoFiltrUctyChybnyFiltr",
						"Zadanému filtru %p neodpovídá žádný dostupný saldokontní účet.", new Object[]{paramName}));
			}
		}
	}

}
