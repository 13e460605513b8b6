/*
 * Runs two warehouse-wide batch operations. Both check privileges and prerequisites first, then
 * guard against parallel runs under a named key. In each, a dry run stops after these checks, so
 * it only validates. The heavy work is delegated to the stock card business layer (7002).
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.SkladEvidence;
import cz.talretro.dao.WSDaoLocalizedException;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSAccessDeniedException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.BspBLImpl;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.service.nast.impl.UcetniObdobiBLImpl;
import cz.talretro.service.skl.impl.SkladKartaBLImpl;
import cz.talretro.service.w.impl.ParamConstants;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.vo.nast.UcetniObdobi;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import org.restlet.engine.util.StringUtils;

public class SkladEvidenceHelper extends EvidenceHelper implements SkladEvidence {

	public SkladEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
		super(companyContext, formId, evidenceType, evidenceName);
	}

	/**
	 * The checks run in this order: read privilege on 1040, warehouse settings allowing request
	 * generation, then the concurrency guard. With dryRun set, the method returns after all three
	 * have passed.
	 */
	public void realizujPozadavky(RequestArgs args, Request r, UriInfo ui, boolean dryRun) throws WSBusinessException {
		assertReadPrivilege(1040, args);
		assertSecurityRealizujPozadavky(args);
		assertConcurrentQueryCall(args, "POZAD-VYDEJ");
		if (dryRun) return;

		WSValueObjectBL voBL = getVoBL(args.getRequestContext());
		SkladKartaBLImpl skBL = (SkladKartaBLImpl) voBL.getVoBL(7002);
		UctoProject project = (UctoProject) voBL.getProject();
		boolean uzivUcetni = project.isUzivUcetni();
		// When this parameter is set, the layer receives true for failing on locked documents
		// rather than passing over them.
		boolean failIfZamceno = project.getParamProvider().isTrue(ParamConstants.Parameter.AKTUALIZACE_POZADAVKU_FAIL_ZAMCENY_DOKLAD);
		final int STEP = 100;
		// zpracovava po davkach, dokud realizace vraci id dalsi polozky
		Integer idPocatecniPolozky = -1;
		// The first call gets -1 as the start marker, and each later call starts from the id the
		// previous batch returned. The loop runs until a call returns null.
		do {
			idPocatecniPolozky = skBL.realizujPozadavkyNaVydej(idPocatecniPolozky, STEP, failIfZamceno, uzivUcetni);
		} while(idPocatecniPolozky != null);
	}

	private void assertSecurityRealizujPozadavky(RequestArgs args) throws WSAccessDeniedException, WSDaoLocalizedException {
		WSValueObjectBL voBL = getVoBL(args.getRequestContext());
		UctoProject project = (UctoProject) voBL.getProject();
		// The settings are read for the current date, so permission follows the settings valid
		// today.
		if (project.getNastaveni(WSCalendarUtil.getActualCalendar()).isSklGenerovatPozadavky() == false) {
			throw new WSAccessDeniedException(voBL.getMessage("sklGenerovatPozadavkyNeniPovoleno",
					"Není povoleno generování požadavků na výdej."));
		}
	}

	/**
	 * Recalculates stock for one accounting period given as text. It needs read privilege on 1014
	 * and a non-empty period string. The period is resolved to an existing record, and the call
	 * fails if none is found; only then does the concurrency guard run, followed by the
	 * recalculation unless this is a dry run.
	 */
	public void prepocetSkladu(RequestArgs args, String ucetniObdobiStr, boolean dryRun) throws WSBusinessException {
		assertReadPrivilege(1014, args);
		BspBLImpl voBL = (BspBLImpl) getVoBL(args.getRequestContext());
		UcetniObdobi uo;
		if (StringUtils.isNullOrEmpty(ucetniObdobiStr)) {
			throw new WSBusinessException(voBL.getMessage("chybiParamUcetniObdobi", "Chybí hodnota povinného parametru 'ucetniObdobi'."));
		}
		UcetniObdobiBLImpl uoBL = (UcetniObdobiBLImpl) voBL.getVoBL(1005);
		uo = new FindObjectLikeImport<>(uoBL).
				throwExceptionIfNotFound().
				forString(ucetniObdobiStr);
		assertConcurrentQueryCall(args, "PREP-SKL");
		if (dryRun) return;

		SkladKartaBLImpl skBL = (SkladKartaBLImpl) voBL.getVoBL(7002);
		// The second argument is null, so no narrower scope is passed to the recalculation.
		skBL.prepoctiSklad(uo, null);
	}

}
