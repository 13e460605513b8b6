/*
 * Serves accounting-period requests for one evidence: checking the following period, gathering
 * rounding errors, reporting the currencies and rates needed for revaluation, and closing a
 * period. The public methods get the period BL from the request context and pick a period through
 * chooseUcetniObdobi or runActionInUcetniObdobi. They then delegate to private helpers that work
 * with the BL of the chosen period. Closing first checks accounts, document type, series, rates
 * and bank/cash documents and saves the rates. Only then does it run the closing itself as a task
 * with its own service. Rate parameters arrive as two string maps keyed by currency code, which
 * are merged into one SimpleKurz per code.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportResultsStats;
import cz.talretro.api.MenyBezKurzu;
import cz.talretro.api.MenyProPreceneni;
import cz.talretro.api.RequestContext;
import cz.talretro.api.UcetniObdobiEvidence;
import cz.talretro.net.server.http.error.UnsupportedParameterValueException;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.BspBLImpl;
import cz.talretro.service.dok.impl.TypDoklBLImpl;
import cz.talretro.service.dok.impl.parovani.PreceneniHelper;
import cz.talretro.service.dok.impl.parovani.PreceneniHelper.SimpleKurz;
import cz.talretro.service.impl.WSLocalizedBLImpl;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.service.maj.LeasingAktualizaceAPI;
import cz.talretro.service.nast.impl.UcetniObdobiBLImpl;
import cz.talretro.service.ucto.impl.KurzBLImpl;
import cz.talretro.service.ucto.impl.OpeningPostingsGenerator;
import cz.talretro.service.ucto.impl.UcetBLImpl;
import cz.talretro.util.WSRunnableTask;
import cz.talretro.util.WSUtils;
import cz.talretro.vo.Ciselnik;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.Rada;
import cz.talretro.vo.dok.TypDokl;
import cz.talretro.vo.nast.UcetniObdobi;
import cz.talretro.vo.ucto.Kurz;
import cz.talretro.vo.ucto.Mena;
import cz.talretro.vo.ucto.Ucet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class UcetniObdobiEvidenceHelper extends EvidenceHelper implements UcetniObdobiEvidence {

	/**
	 * Constructor.
	 * 
	 * @param companyContext
	 *            company context
	 * @param formId
	 *            evidence form ID
	 * @param evidenceType
	 *            evidence type
	 * @param evidenceName
	 *            evidence name
	 */
	public UcetniObdobiEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType,
			String evidenceName) {
		super(companyContext, formId, evidenceType, evidenceName);
	}

	@Override
	public void checkNasledujiciUcetniObdobi(String ucetniObdobi, RequestContext requestContext)
			throws WSBusinessException {
		// The period named by the string is resolved first; the BL then finds the period after it
		// and validates that period, and any problem surfaces as a WSBusinessException from the
		// BL.
		UcetniObdobiBLImpl voBL = (UcetniObdobiBLImpl) getVoBL(requestContext);
		UcetniObdobi uo = chooseUcetniObdobi(ucetniObdobi, voBL);
		voBL.checkNasledujiciUcetniObdobi(voBL.getNasledujiciUcetniObdobi(uo));
	}

	@Override
	public ImportResultsStats checkZaokrouhleniFavObp(RequestContext requestContext) throws WSBusinessException {
		UcetniObdobiBLImpl voBL = (UcetniObdobiBLImpl) getVoBL(requestContext);

		List<ImportResult> errors = voBL.collectFavObpSeSpatnymZaokrouhlenimDphErrors();
		// Both error lists are merged into the first one through addAll, so the first BL call must
		// return a modifiable list.
		errors.addAll(voBL.collectFavObpSeSpatnymZpusobemZaokrouhlenimDphErrors());

		return new ImportResultsStats(errors, null);
	}

	@Override
	public boolean isUcto(RequestContext requestContext) {
		UcetniObdobiBLImpl voBL = (UcetniObdobiBLImpl) getVoBL(requestContext);
		return voBL.isUcto();
	}

	/**
	 * A missing account fails with a NullPointerException naming the parameter. An account of
	 * another kind fails with UnsupportedParameterValueException. Because equals is called on the
	 * expected code, a null druhUctuK also lands in the second case.
	 */
	private void checkUcet(Ucet ucet, String param, String druhUctu) {
		Objects.requireNonNull(ucet, "Povinny parameter: " + param);
		String druhUctuK = ucet.getDruhUctuK();
		if (!druhUctu.equals(druhUctuK)) {
			throw new UnsupportedParameterValueException(param, "Zvolený účet musí mít druhUctuK '" + druhUctu + "'");
		}
	}

	@Override
	public void uzavriUcetniObdobi(String ucetniObdobi, String ucetOtv, String ucetZav, String ucetPre, String ucetVys,
			Boolean preceneniNeuhrDokl, Boolean preceneniBanAPok, Map<String, String> kurzyRaw,
			Map<String, String> kurzMnozstviRaw, Boolean prevodSkladu, Boolean vynechatNulove, Integer dnyBezPohybu,
			Boolean zrusitStare, String typDokl, Boolean vynechatBspSChybnouMenou, RequestContext requestContext)
			throws WSBusinessException {
		UcetniObdobiBLImpl obdobiBL = (UcetniObdobiBLImpl) getVoBL(requestContext);
		UcetniObdobi aktualniObdobi = chooseUcetniObdobi(ucetniObdobi, obdobiBL);
		// Rates are parsed and validated before any period is selected, so malformed rate input
		// fails before any period work starts.
		List<SimpleKurz> kurzy = parseRatesParams(kurzyRaw, kurzMnozstviRaw, obdobiBL);
		runActionInUcetniObdobi(aktualniObdobi, obdobiBL,
				vo -> uzavriVybraneUcetniObdobi(ucetOtv, ucetZav, ucetPre, ucetVys, preceneniNeuhrDokl, preceneniBanAPok,
						kurzy, prevodSkladu, vynechatNulove, dnyBezPohybu, zrusitStare, typDokl,
						vynechatBspSChybnouMenou, (UcetniObdobiBLImpl) vo));
	}

	/**
	 * Returns Void only to fit the function passed to runActionInUcetniObdobi. Every check below
	 * runs in the caller and can throw before the closing task is built, and the task itself runs
	 * last.
	 */
	private Void uzavriVybraneUcetniObdobi(String ucetOtv, String ucetZav, String ucetPre, String ucetVys,
			Boolean preceneniNeuhrDokl, Boolean preceneniBanAPok, List<SimpleKurz> menyKurzy, Boolean prevodSkladu,
			Boolean vynechatNulove, Integer dnyBezPohybu, Boolean zrusitStare, String typDokl,
			Boolean vynechatBspSChybnouMenou, UcetniObdobiBLImpl obdobiBL) throws WSBusinessException {
		Ucet ucetOtvVO, ucetZavVO, ucetPreVO, ucetVysVO;
		// Accounts are looked up only when the BL reports isUcto; otherwise all four stay null and
		// are passed on as null. Each lookup treats the string as a code, ignores validity dates
		// and throws when nothing is found, and checkUcet then demands the expected account kind.
		if (obdobiBL.isUcto()) {
			UcetBLImpl ucetBL = (UcetBLImpl) obdobiBL.getVoBL(2001);
			ucetOtvVO = new FindObjectLikeImport<>(ucetBL).withDefaultAsCode().throwExceptionIfNotFound()
					.ignoreDateValidity().forString(ucetOtv);
			checkUcet(ucetOtvVO, "ucetOtv", "druhUctu.otevknih");
			ucetZavVO = new FindObjectLikeImport<>(ucetBL).withDefaultAsCode().throwExceptionIfNotFound()
					.ignoreDateValidity().forString(ucetZav);
			checkUcet(ucetZavVO, "ucetZav", "druhUctu.uzavknih");
			ucetPreVO = new FindObjectLikeImport<>(ucetBL).withDefaultAsCode().throwExceptionIfNotFound()
					.ignoreDateValidity().forString(ucetPre);
			checkUcet(ucetPreVO, "ucetPre", "druhUctu.prhosvys");
			ucetVysVO = new FindObjectLikeImport<>(ucetBL).withDefaultAsCode().throwExceptionIfNotFound()
					.ignoreDateValidity().forString(ucetVys);
			checkUcet(ucetVysVO, "ucetVys", "druhUctu.pasivhvy");
		} else {
			ucetOtvVO = ucetZavVO = ucetPreVO = ucetVysVO = null;
		}

		// The period being closed is the one the BL is currently set to. The following period must
		// pass checkNasledujiciUcetniObdobi before its dates are used.
		UcetniObdobi vybraneObdobi = obdobiBL.getUctoProject().getUcetniObdobi();
		UcetniObdobi nasledujiciObdobi = obdobiBL.getNasledujiciUcetniObdobi(vybraneObdobi);
		obdobiBL.checkNasledujiciUcetniObdobi(nasledujiciObdobi);
		LeasingAktualizaceAPI leasingAPI = (LeasingAktualizaceAPI) obdobiBL
				.getVoBL(57006);
		// A document type is required only when the leasing API reports no generated obligations
		// between the following period's start and end dates. It must then resolve to a type that
		// has a getRadaVydej series, and that series is checked against the following period.
		boolean needTypDokl = !leasingAPI.jsouVygenerovaneZavazky(nasledujiciObdobi.getPlatiOdData(),
				nasledujiciObdobi.getPlatiDoData());
		TypDokl typDoklVO;
		Rada rada;
		if (needTypDokl) {
			checkNotNull(typDokl, "typDokl");
			TypDoklBLImpl typDoklBL = (TypDoklBLImpl) obdobiBL.getVoBL(11101);
			typDoklVO = new FindObjectLikeImport<>(typDoklBL).withDefaultAsCode().throwExceptionIfNotFound()
					.ignoreDateValidity().forString(typDokl);
			rada = typDoklVO.getRadaVydej();
			if (rada == null) {
				String msg = obdobiBL.getMessage("leasingWizChybiRadaDokladu",
						"Vyplněný typ dokladu nemá zadanou řadu dokladu a žádná není specifikovaná.");
				throw new WSBusinessException(msg);
			}
			obdobiBL.checkRada(rada, nasledujiciObdobi, true);
		} else {
			typDoklVO = null;
			rada = null;
		}

		ArrayList<Integer> neuhrDokladyFaktur = new ArrayList<>();
		Map<String, Kurz> kurzyPreceneni = new HashMap<>();
		PreceneniHelper preceneniHelper = null;
		List<Bsp> banAPokKPreceneni = null;
		// Revaluation data is prepared only when at least one revaluation flag is TRUE; null
		// counts as false. Currencies come from unpaid documents and bank/cash documents and rates
		// from the user list. kurzyPreceneni indexes the rates by currency code, so a later rate
		// with the same code replaces an earlier one.
		if (Boolean.TRUE.equals(preceneniBanAPok) || Boolean.TRUE.equals(preceneniNeuhrDokl)) {
			preceneniHelper = new PreceneniHelper(obdobiBL);
			neuhrDokladyFaktur.addAll(preceneniHelper.findAllNeuhrazeneDoklFakVCiziMene());
			banAPokKPreceneni = preceneniHelper.findAllBanAPokKPreceneni();

			Map<String, Mena> ciziMeny = preceneniHelper.getAllMeny(neuhrDokladyFaktur, banAPokKPreceneni);
			List<Kurz> kurzyPreceneniList = preceneniHelper.getKurzyProPreceneniNoSave(ciziMeny.values(), menyKurzy);
			kurzyPreceneniList.forEach(k -> kurzyPreceneni.put(k.getMena().getKod(), k));
			List<Mena> menyBezKurzu = preceneniHelper.getMenyBezKurzu(kurzyPreceneniList);
			// Any currency still without a rate aborts the closing, and the message lists those
			// currencies sorted by their string form and joined with ", ".
			if (!menyBezKurzu.isEmpty()) {
				String msg = obdobiBL.getMessage("uzaverkaWizardChybiPotrebneKurzy",
						"Nebyly zadány všechny potřebné kurzy platné k poslednímu dni účetního období,\n"
								+ "které jsou nutné pro přecenění neuhrazených pohledávek/závazků:\n" + "%p.",
						menyBezKurzu.stream().map(Ciselnik::toString).sorted()
								.collect(Collectors.joining(", ")));
				throw new WSBusinessException(msg);
			}
			KurzBLImpl kurzBL = (KurzBLImpl) obdobiBL.getVoBL(20019);
			// All rates are validated and saved in one business task of the rate BL before closing
			// starts; the returned void.class only satisfies the task's return value.
			kurzBL.doBusinessTask(() -> {
				for (Kurz k : kurzyPreceneniList) {
					kurzBL.validate(k);
					kurzBL.createOrUpdate(k);
				}
				return void.class;
			});
		}
		List<Bsp> bspSChybnymPohybem = null;
		// This check runs only when bank/cash revaluation is requested and there is something to
		// revalue. Documents with movement in another foreign currency abort the closing unless
		// vynechatBspSChybnouMenou is TRUE, in which case their list goes to the closing call;
		// otherwise null is passed.
		if (Boolean.TRUE.equals(preceneniBanAPok) && !WSUtils.isNullOrEmpty(banAPokKPreceneni)) {
			BspBLImpl bspBL = (BspBLImpl) obdobiBL.getVoBL(30061);
			bspSChybnymPohybem = bspBL.getBanAPokSPohybemVJineNetuzemskeMene(vybraneObdobi);
			if (!Boolean.TRUE.equals(vynechatBspSChybnouMenou) && !bspSChybnymPohybem.isEmpty()) {
				String msg = bspBL.getBspSChybnymPohybemErrMessage(bspSChybnymPohybem);
				throw new WSBusinessException(msg);
			}
		}

		// Null and an empty list are distinct signals to the closing call. Without stock transfer
		// the empty list is used, and the transfer flag itself is passed separately.
		final List<Integer> skladoveKartyProVynechani;
		if (Boolean.TRUE.equals(prevodSkladu)) {
			if (Boolean.TRUE.equals(vynechatNulove)) {
				// wszSkladovaKarta se vygeneruji vsechny, ktere nejsou nulove
				skladoveKartyProVynechani = null;
			} else {
				// vsechny wszSkladovaKarta se budou vytvaret
				skladoveKartyProVynechani = new ArrayList<>();
			}
		} else {
			// zadne wszSkladovaKarta se negeneruji
			skladoveKartyProVynechani = new ArrayList<>();
		}

		// Under DACH legislation the opening-postings settings for the following period are
		// validated up front, before the task starts.
		if (obdobiBL.getProject().isDachLegislativa()) {
			new OpeningPostingsGenerator(obdobiBL).validateOpenPostingsSettings(nasledujiciObdobi);
		}

		// Copied into a local that is never reassigned so the anonymous task can capture it.
		List<Bsp> finalBspSChybnymPohybem = bspSChybnymPohybem;
		WSRunnableTask task = new WSRunnableTask() {
			@Override
			public void processRun() throws Throwable {
				// The task opens its own WSBaseService on the same project and closes it through
				// try-with-resources, so closing runs on a fresh master BL rather than the
				// request's BL. The Boolean flags are reduced with null as false, dnyBezPohybu
				// defaults to 0, and this passes the task itself.
				try (WSBaseService service = new WSBaseService(1005, null,
						obdobiBL.getProject())) {
					UcetniObdobiBLImpl taskObdobiBL = (UcetniObdobiBLImpl) service.getMasterVoBL();
					taskObdobiBL.uzavriUcetniObdobi(this, taskObdobiBL.getUzavreniObdobiHelper(), vybraneObdobi,
							nasledujiciObdobi, ucetOtvVO, ucetZavVO, ucetPreVO, ucetVysVO, neuhrDokladyFaktur,
							kurzyPreceneni, skladoveKartyProVynechani, Boolean.TRUE.equals(prevodSkladu),
							Boolean.TRUE.equals(zrusitStare), Boolean.TRUE.equals(vynechatNulove),
							Boolean.TRUE.equals(preceneniNeuhrDokl), Boolean.TRUE.equals(preceneniBanAPok),
							WSUtils.defaultIfNull(dnyBezPohybu, 0), typDoklVO, finalBspSChybnymPohybem, rada);
				}
			}
		};
		processAndLogExceptions(task);
		// Null is the only possible value of Void.
		return null;
	}

	/**
	 * The first map sets rates and the second sets quantities, merged per code. For example,
	 * {X:"25.1"} and {X:"1"} give one SimpleKurz(X, 25.1, 1). If the second map lacks X, its
	 * quantity stays 0 and validateKurzy rejects it.
	 */
	private List<SimpleKurz> parseRatesParams(Map<String, String> kurzyRaw, Map<String, String> kurzMnozstviRaw,
			UcetniObdobiBLImpl obdobiBL) throws WSBusinessException {
		List<SimpleKurz> menyKurzy = new ArrayList<>();
		paramsToKurzObjects(kurzyRaw, obdobiBL, menyKurzy, SimpleKurz::setKurz, (mena, kurz) -> new SimpleKurz(mena, kurz, 0));
		paramsToKurzObjects(kurzMnozstviRaw, obdobiBL, menyKurzy, SimpleKurz::setKurzMnozstvi, (mena, kurz) -> new SimpleKurz(mena, 0, kurz));

		validateKurzy(menyKurzy, obdobiBL);
		return menyKurzy;
	}

	/**
	 * All zero rates and quantities are collected one message per line and thrown once, so the
	 * user sees every problem together; the comparison with 0 is exact.
	 */
	private void validateKurzy(List<SimpleKurz> menyKurzy, WSLocalizedBLImpl bl) throws WSBusinessException {
		StringBuilder errors = new StringBuilder();
		for (SimpleKurz kurz : menyKurzy) {
			if (kurz.getKurz() == 0) {
				appendNewLine(errors, bl.getMessage("uzaverkaChybaKurzNula", "Kurz pro měnu %p není uveden nebo je nulový", kurz.getMenaKod()));
			}
			if (kurz.getKurzMnozstvi() == 0) {
				appendNewLine(errors, bl.getMessage("uzaverkaChybaKurzMnozstviNula",
						"Kurzové množství pro měnu %p není uvedeno nebo je nulové.", kurz.getMenaKod()));
			}
		}
		if (errors.length() > 0) {
			throw new WSBusinessException(errors.toString());
		}
	}

	/**
	 * Adds a newline only between messages, never before the first one.
	 */
	private static StringBuilder appendNewLine(StringBuilder errors, String message) {
		if (errors.length() > 0) {
			errors.append("\n");
		}
		return errors.append(message);
	}

	private void paramsToKurzObjects(Map<String, String> kurzyRaw, UcetniObdobiBLImpl obdobiBL,
			List<SimpleKurz> menyKurzy, BiConsumer<SimpleKurz, Double> setFunc, BiFunction<String, Double, SimpleKurz> newKurzFunc) throws WSBusinessException {
		for (Map.Entry<String, String> kurzRaw : kurzyRaw.entrySet()) {
			double kurz;
			try {
				// Double.parseDouble expects a dot as the decimal separator, so "25,1" fails here
				// and the raw value is reported in the message.
				kurz = Double.parseDouble(kurzRaw.getValue());
			} catch (NumberFormatException e) {
				throw getKurzFormatException(obdobiBL, kurzRaw.getValue());
			}

			// An existing entry for the same code is updated in place; otherwise a new one is
			// created whose other value is 0.
			menyKurzy.stream().filter(k -> kurzRaw.getKey().equals(k.getMenaKod())).findFirst()
					.ifPresentOrElse(k -> setFunc.accept(k, kurz),
							() -> menyKurzy.add(newKurzFunc.apply(kurzRaw.getKey(), kurz)));
		}
	}

	/**
	 * Only builds the exception; the caller throws it.
	 */
	private WSBusinessException getKurzFormatException(UcetniObdobiBLImpl obdobiBL, String kurzRaw) {
		String error = obdobiBL.getMessage("uzaverkaChybaFormatuParametruKurz", "Parametr kurz (%p) má špatný formát, "
				+ "zadejte prosím hodnotu ve formátu kurz[KOD_MENY]=KURZ", kurzRaw);
		return new WSBusinessException(error);
	}

	@Override
	public MenyBezKurzu getMenyBezKurzu(String ucetniObdobi, RequestContext requestContext) throws WSBusinessException {
		UcetniObdobiBLImpl obdobiBL = (UcetniObdobiBLImpl) getVoBL(requestContext);
		return runActionInUcetniObdobi(ucetniObdobi, obdobiBL, vo -> getMenyBezKurzuProVybraneObdobi((UcetniObdobiBLImpl) vo));
	}

	/**
	 * Unlike closing, this checks rates already stored in the rate BL at the period's end date
	 * (getPlatiDoData) rather than user-supplied ones, and returns the missing codes sorted.
	 */
	private MenyBezKurzu getMenyBezKurzuProVybraneObdobi(UcetniObdobiBLImpl obdobiBL) throws WSBusinessException {
		PreceneniHelper preceneniHelper = new PreceneniHelper(obdobiBL);
		ArrayList<Integer> neuhrDokladyFaktur = preceneniHelper.findAllNeuhrazeneDoklFakVCiziMene();
		List<Bsp> banAPokKPreceneni = preceneniHelper.findAllBanAPokKPreceneni();
		Map<String, Mena> ciziMeny = preceneniHelper.getAllMeny(neuhrDokladyFaktur, banAPokKPreceneni);
		KurzBLImpl kurzBL = (KurzBLImpl) obdobiBL.getVoBL(20019);
		UcetniObdobi aktualniObdobi = obdobiBL.getUctoProject().getUcetniObdobi();
		Set<Mena> menyBezKurzu = kurzBL.getMenyProChybejiciKurzy(ciziMeny.values(), aktualniObdobi.getPlatiDoData());
		List<String> kodyMen = menyBezKurzu.stream().map(Ciselnik::getKod).sorted().collect(Collectors.toList());
		return new MenyBezKurzu(preceneniHelper.getDatumPreceneni(), kodyMen);
	}

	@Override
	public MenyProPreceneni getMenyProPreceneni(String ucetniObdobi, RequestContext requestContext) throws WSBusinessException {
		UcetniObdobiBLImpl obdobiBL = (UcetniObdobiBLImpl) getVoBL(requestContext);
		return runActionInUcetniObdobi(ucetniObdobi, obdobiBL, vo -> getMenyProPreceneniProVybraneObdobi((UcetniObdobiBLImpl) vo));
	}

	private MenyProPreceneni getMenyProPreceneniProVybraneObdobi(UcetniObdobiBLImpl obdobiBL) throws WSBusinessException {
		PreceneniHelper preceneniHelper = new PreceneniHelper(obdobiBL);
		// Each rate from the helper becomes one DTO entry carrying the currency symbol, code, rate
		// and quantity, kept in the helper's order.
		List<MenyProPreceneni.Mena> meny = preceneniHelper.getVsechnyKurzyProPreceneni()
				.stream()
				.map(k -> {
					Mena mena = k.getMena();
					return new MenyProPreceneni.Mena(mena.getSymbol(), mena.getKod(), k.getKurz(), k.getKurzMnozstvi());
				})
				.collect(Collectors.toList());
		return new MenyProPreceneni(preceneniHelper.getDatumPreceneni(), meny);
	}

}
