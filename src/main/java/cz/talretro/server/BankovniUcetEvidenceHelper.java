/*
 * Adds bank-account operations to the generic evidence helper: a statement-loading action, loading
 * of electronic statements from an uploaded file or online (file adapters plus Finbricks),
 * creation of direct-debit orders from unpaid invoices, Finbricks token activation and
 * maintenance, and Dativery add-on commands. Loading results are turned into VypisInfoList, a list
 * of VypisInfo entries (one per statement or Finbricks account), each holding PolozkaVypisInfo
 * items. The Finbricks methods share one pattern: the scope string "AISP" selects the statement
 * token and format, and any other scope selects the order ones. Account changes are saved through
 * BspBLImpl.doBusinessTask.
 */
package cz.talretro.server;

import cz.talretro.api.ActionDescriptor;
import cz.talretro.api.ActionDescriptorIsService;
import cz.talretro.api.ActionMakesSense;
import cz.talretro.api.AddonConfigUrlResponse;
import cz.talretro.api.AddonFlexiStatusResponse;
import cz.talretro.api.AddonStatusResponse;
import cz.talretro.api.BankovniUcetEvidence;
import cz.talretro.api.DoplnekEvidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.doplnek.AddonBrokenRequest;
import cz.talretro.api.doplnek.AddonInstallRequest;
import cz.talretro.api.doplnek.AddonTargetObject;
import cz.talretro.config.WSBundle;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.net.server.CurrentHostAndPort;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.BspBLImpl;
import cz.talretro.service.dok.impl.DoklFakBLImpl;
import cz.talretro.service.dok.impl.DoklIntBLImpl;
import cz.talretro.service.dok.impl.NacitaniVypisuHelper;
import cz.talretro.service.eban.impl.PrikazBLImpl;
import cz.talretro.service.eban.impl.Transakce;
import cz.talretro.service.eban.impl.finbricks.FinbricksHelper;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.w.impl.DoplnekBLImpl;
import cz.talretro.util.FakeRunnableTask;
import cz.talretro.util.WSStringUtils;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.ElBanFormat;
import cz.talretro.vo.eban.PolozkaVypisu;
import cz.talretro.vo.eban.Prikaz;
import cz.talretro.vo.eban.Vypis;
import cz.talretro.vo.w.Doplnek;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Holds no state of its own; getDoplnekEvidence uses the companyContext inherited from
 * EvidenceHelper.
 */
public class BankovniUcetEvidenceHelper extends EvidenceHelper implements BankovniUcetEvidence
{
public BankovniUcetEvidenceHelper(final CompanyContextImpl companyContext,
                                  final int formId,
                                  final EvidenceType evidenceType,
                                  final String evidenceName)
	{
		super(companyContext, formId, evidenceType, evidenceName);
	}

	/**
	 * The statement-loading action is added to the collection returned by the superclass only when
	 * the business layer is a BspBLImpl, the instance is a Bsp and the module reports isBan(). In
	 * every other case the inherited actions come back unchanged.
	 */
	@Override
	public Collection<ActionDescriptor> getActions(final RequestArgs requestArgs, final Object instance) throws WSBusinessException
	{
		Collection<ActionDescriptor> actions = super.getActions(requestArgs, instance);
		WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
		if (voBL instanceof BspBLImpl)
		{
			boolean nacteniVypisuAvailable = false;
			if (instance instanceof Bsp)
				if (((BspBLImpl)voBL).getModul().isBan()) {
					nacteniVypisuAvailable = true;
				}
			
			if (nacteniVypisuAvailable) {
				actions.add(createNacteniVypisuActionDesc(voBL.getBundle()));
			}
		}
		return actions;
	}

	/**
	 * The action has its own URL and is offered only for an existing record that is not being
	 * edited. Its label comes from the bundle key "nactiVypis".
	 */
	private ActionDescriptor createNacteniVypisuActionDesc(WSBundle bundle)
	{
		String actionName = bundle.getLabelTitle("nactiVypis");
		return new ActionDescriptor("nacteni-vypisu", actionName,
				ActionMakesSense.ONLY_WITH_INSTANCE_AND_NOT_IN_EDIT, true, ActionDescriptorIsService.NO).withOwnUrl("/nacteni-vypisu");
	}

	/**
	 * Returns null when a statement may be loaded, otherwise a localized reason. The Finbricks
	 * check runs first, so a Finbricks account gets that message even if the format check below
	 * would also fail. The argument must be a Bsp, or the cast throws ClassCastException.
	 */
	public String lzeNacistVypis(final WSIdable bankovniUcetObj, final RequestArgs requestArgs)
	{
		Bsp ucet = (Bsp) bankovniUcetObj;
		if (FinbricksHelper.isFinbricksFormatVypis(ucet))
			return getVoBL(requestArgs.getRequestContext()).getMessage("bankUcetNelzeFinbricks", "Akci nelze použít pro formát Finbricks.");
		
		if (ucet.getElBanFormatVypis() == null || ucet.getElBanFormatVypis().getFormatVypis() == null) {
			return getVoBL(requestArgs.getRequestContext()).getMessage("bankUcetNemaFormatElVypisu", "U bankovního účtu není definován formát elektronického výpisu.");
		}
		
		return null; //smime
	}

	/**
	 * The refusal from lzeNacistVypis becomes a WSBusinessException before any parsing happens.
	 * nactiAZpracujVypisy returns results keyed by file, so get(vypis) picks the statements parsed
	 * from this upload.
	 */
	public NacteniVypisuInfos nactiVypis(final WSIdable bankovniUcet, final File vypis, final RequestArgs requestArgs) throws WSBusinessException
	{
		String nelzeNacistVypis = lzeNacistVypis(bankovniUcet, requestArgs);
		if (nelzeNacistVypis != null)
		{
			throw new WSBusinessException(nelzeNacistVypis);
		}
		DoklIntBLImpl bl = (DoklIntBLImpl) getVoBL(requestArgs.getRequestContext()).getVoBL(13002);

		List<Vypis> result = bl.nactiAZpracujVypisy(bankovniUcet.getId(), vypis, new FakeRunnableTask()).get(vypis);

		return vypisInfo(result, bl);
	}

		
	/**
	 * True when the project licence supports either the Fio adapter or Finbricks.
	 */
	public boolean getCanNacistVypisyOnline(RequestArgs requestArgs)
	{
		WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
		return ((UctoProject) voBL.getProject()).isFioAdapterSupported() || 
				((UctoProject) voBL.getProject()).isFinbricksSupported();
	}
	
	/**
	 * Runs two phases into one list. File-based online statements from every returned file are
	 * flattened and summarized first. Finbricks transactions are appended afterwards. A business
	 * failure in the Finbricks phase keeps the earlier results and adds one error entry with a
	 * null code and no items.
	 */
	@Override
	public VypisInfoList nactiVypisyOnline(RequestArgs requestArgs) throws WSBusinessException
	{
		DoklIntBLImpl bl = (DoklIntBLImpl) getVoBL(requestArgs.getRequestContext()).getVoBL(13002);
		
		Map<File, List<Vypis>> vysl = bl.nactiAZpracujVypisy(null, true);
		List<Vypis> vypisy = vysl.values().stream().flatMap(l -> l.stream()).collect(Collectors.toList());
		VypisInfoList infos = vypisInfo(vypisy, bl);
		
		try {
			List<Transakce> transakces = bl.nactiAZpracujVypisyFinbricks(null);
			infos.addAll(vypisInfoFinbricks(transakces, bl));
			
		} catch(WSBusinessException e) {
			infos.add(new VypisInfo(true, null, e.getMessage(), Collections.emptyList()));
		}
		
		return infos;
	}
	
	/**
	 * Immutable summary of one statement or one Finbricks account. actualError marks a real
	 * failure, code is the header line, and msg describes the outcome.
	 */
	public static final class VypisInfo implements IVypisInfo
	{
		private final boolean actualError;
		private final String code;
		private final String msg;
		private final List<IVypisPolozkaInfo> polozkaInfos;

		public VypisInfo(boolean actualError, String code, String msg, List<IVypisPolozkaInfo> polozkaInfos)
		{
			this.actualError = actualError;
			this.code = code;
			this.msg = msg;
			this.polozkaInfos = polozkaInfos;
		}

		@Override
		public boolean isActualError()
		{
			return actualError;
		}

		public String getMsg()
		{
			return msg;
		}

		public String getCode()
		{
			return code;
		}

		public List<IVypisPolozkaInfo> getPolozkyInfos()
		{
			return polozkaInfos;
		}
		
		/**
		 * Prints msg, then each item message that is not null on its own line. For example, msg
		 * "A" with item messages [null, "B"] gives "A\nB". A null item list prints msg alone.
		 */
		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			result.append(this.msg);
			if (polozkaInfos != null) {
				for (IVypisPolozkaInfo polozkaError : this.polozkaInfos) {
					String msg = polozkaError.getMsg();
					if (msg != null) {
						result.append("\n");
						result.append(msg);
					}
				}
			}
			return result.toString();
		}
	}
	
	/**
	 * Result of one statement item or transaction. err marks a real failure, and created tells
	 * whether a document resulted.
	 */
	public static final class PolozkaVypisInfo implements IVypisPolozkaInfo
	{
		private final boolean err;
		private final boolean created;
		private final String msg;

		public PolozkaVypisInfo(boolean err, boolean created, String msg)
		{
			this.err = err;
			this.created = created;
			this.msg = msg;
		}

		public boolean isActualError()
		{
			return err;
		}

		public boolean isCreated()
		{
			return created;
		}

		@Override
		public String getMsg()
		{
			return msg;
		}
	}
	
	/**
	 * Statement summaries returned to callers as NacteniVypisuInfos.
	 */
	public static final class VypisInfoList extends ArrayList<IVypisInfo> implements NacteniVypisuInfos
	{
		private static final long serialVersionUID = 1L;

		public VypisInfoList(Collection<? extends VypisInfo> c)
		{
			super(c);
		}

		/**
		 * Stops at the first entry flagged as an actual error. An empty list yields false.
		 */
		public boolean hasActualErrors()
		{
			for (IVypisInfo info : this)
			{
				if (info.isActualError())
					return true;
			}
			return false;
		}
		
		@Override
		public String toString() {
			// Joins the toString of each entry with newlines.
			return WSStringUtils.join(stream(), "\n");
		}
		
		/**
		 * Returns this list itself, not a copy, so callers that change it change the result.
		 */
		public List<IVypisInfo> getInfos() {
			return this;
		}
	}

	/**
	 * Groups transactions by their account, so each transaction must carry a non-null Bsp;
	 * groupingBy rejects null keys. Each account yields one VypisInfo whose code comes from
	 * bspAbout.
	 */
	private VypisInfoList vypisInfoFinbricks(List<Transakce> transakces, DoklIntBLImpl bl)
	{
		FinbricksHelper finbricksHelper = new FinbricksHelper(bl);
		List<VypisInfo> infos = new ArrayList<>();
		Map<Bsp, List<Transakce>> byBsp = transakces.stream().collect(Collectors.groupingBy(Transakce::getBsp));
		for(Map.Entry<Bsp, List<Transakce>> entry : byBsp.entrySet()) {
			Bsp bsp = entry.getKey();
			List<Transakce> ts = entry.getValue();
			String code = finbricksHelper.bspAbout(bsp);
			// A group made of exactly one failed transaction counts as a failure of the whole
			// account. Its message becomes the summary and no items are listed. With three
			// transactions and one failure, the summary comes from vytvorPopisVysledkuNacitani
			// instead, and three items are listed with only the failed one flagged.
			boolean vypisActualError = ts.size() == 1 && ts.get(0).isError();
			String vypisInfo = vypisActualError ? ts.get(0).getMsg() : finbricksHelper.vytvorPopisVysledkuNacitani(ts); 
			
			List<IVypisPolozkaInfo> polozkyInfos = new ArrayList<>();
			if (!vypisActualError)
				polozkyInfos = ts.stream().map(t -> new PolozkaVypisInfo(t.isError(), t.getDoklad() != null, t.getMsg()))
						.collect(Collectors.toList());
			
			 infos.add(new VypisInfo(vypisActualError, code, vypisInfo, polozkyInfos));
		}
		
		return new VypisInfoList(infos);
	}
	
	/**
	 * Builds one VypisInfo per parsed statement. The statement's result code sets the initial
	 * error flag, and failing items can later raise it.
	 */
	private VypisInfoList vypisInfo(List<Vypis> vypisy, WSValueObjectBLImpl bl)
	{
		List<VypisInfo> infos = new ArrayList<>();
		for (Vypis vypis : vypisy)
		{
			int size;
			
			size = vypis.getPocetOKPolozek();
			
			// The header joins two localized labels: statement and account number, then the count
			// of OK items. trimToNull turns an all-blank header into null.
			String code = WSStringUtils.trimToNull(bl.getLabelTitle("bankaVypisProUcet",
					"   Výpis %p pro účet %p - ", 
					new Object[] { vypis.getCisloVypisu(), vypis.getCisloUctu() }) +
					bl.getLabelTitle("bankaVypisPocetPolozek", " Počet položek %p\n", new Object[] { size}));
			
			String vypisInfo = NacitaniVypisuHelper.getPopisVysledkuVypisu(vypis.getVysledek(), vypis.getVyjimka(), bl); 

			List<IVypisPolozkaInfo> polozkyInfos = new ArrayList<>();
			// Results 0 and 20 start the statement as not failed. Any other value flags it at
			// once.
			boolean vypisActualError = vypis.getVysledek() != 0 && vypis.getVysledek() != 20;
			for (PolozkaVypisu polozka : vypis.getPolozky())
			{
				String polozkaError = null;
				boolean polozkaActualError = false;
				// Only items with a non-zero result get a message. Items with result 0 keep a null
				// message, which VypisInfo.toString skips.
				if (polozka.getVysledek() != 0)
				{
					polozkaError = WSStringUtils.trim(bl.getLabelTitle("bankaVypisPolozkaSPopisem",
																	"      položka s popisem ")
						+ polozka.getPopis()
						+ " - "
						+ NacitaniVypisuHelper.getPopisVysledkuPolozky(polozka, bl));
					// result 10 is not treated as an actual error
					polozkaActualError = polozka.getVysledek() != 10;
					// The first item with an actual error flags a statement that was not failed
					// and replaces its message with the description for result -1. Later failing
					// items find the flag already set and leave the message alone. A statement
					// with result 20 and items with results 0 and 10 therefore stays unflagged.
					if (!vypisActualError && polozkaActualError) {
						vypisActualError = true;
						vypisInfo = NacitaniVypisuHelper.getPopisVysledkuVypisu(-1, null, bl);
					}
				}
				// created is true only for result 0, so an item with result 10 is neither an error
				// nor created.
				polozkyInfos.add(new PolozkaVypisInfo(polozkaActualError, polozka.getVysledek() == 0, polozkaError));
			}
			
			infos.add(new VypisInfo(vypisActualError, code, vypisInfo.trim(), polozkyInfos));
		}

		return new VypisInfoList(infos);
	}
	
	/**
	 * Only direct debit (inkaso) is accepted, and the licence must allow it. The order gets the
	 * account, its currency and, when given, the due date. Unpaid invoices are then selected and
	 * attached.
	 */
	public WSIdable vytvorPrikaz(final WSIdable bankovniUcet, final boolean inkaso,
								final Calendar splatnost, final Calendar datVystOd,
								final Calendar datVystDo, final RequestContext requestContext)
			throws WSBusinessException
	{
		final WSValueObjectBL voBL = getVoBL(requestContext);
		if(!inkaso)
		{
			throw new WSBusinessException(voBL.getMessage("prikazNepodporujeInkaso",
					"Platební příkaz podporuje pouze inkaso."));
		}
		
		final UctoProject project = (UctoProject) voBL.getProject();
		if(!project.isInkasoSupported())
		{
			throw new WSBusinessException(voBL.getMessage("licenceNepodporujeInkaso",
					"Licence nepovoluje inkaso"));
		}

		final Bsp ucet = (Bsp) bankovniUcet;
		PrikazBLImpl prikazBl = (PrikazBLImpl) voBL.getVoBL(23005);
		final DoklFakBLImpl doklFakBl = (DoklFakBLImpl) voBL.getVoBL(23007);

		final Prikaz prikaz = new Prikaz();
		prikazBl.initNewVoDefaults(prikaz);
		prikaz.setBanka(ucet);
		prikaz.setMena(ucet.getMena());
		if(splatnost != null)
		{
			prikaz.setDatSplat(splatnost);
		}

		// Secondary filters are set on the invoice business layer before readNeuhrazene, so that
		// read only sees transfer payments that have a supplier bank connection.
		doklFakBl.putSecondaryFilter(WSFilters.eq("formaUhrK", "formaUhr.prevod"));

		doklFakBl.putSecondaryFilter(WSFilters.isNotNull("banSpojDod"));

		// Both date bounds are inclusive (ge/le), and either may be null to leave that side open.
		if(datVystOd != null)
			doklFakBl.putSecondaryFilter(WSFilters.ge("datVyst", datVystOd));
		if(datVystDo != null)
			doklFakBl.putSecondaryFilter(WSFilters.le("datVyst", datVystDo));

		// Invoices whose user state is empty or equal to "stavUziv.bezPrikazu" are kept.
		doklFakBl.putSecondaryFilter(WSFilters.or(WSFilters.isNull("stavUzivK"),
				WSFilters.eq("stavUzivK", "stavUziv.bezPrikazu")));

		final List<DoklFak> doklady = doklFakBl.readNeuhrazene(ucet,
				ucet.getMena(), null, true, Collections.emptyList());

		// With no matching invoice, null is returned and no order is built.
		if(doklady.isEmpty())
			return null;

		prikazBl.vytvorPrikaz(prikaz, doklady);


		return prikaz;
	}
	
	/**
	 * Callback used by checkAndEditUcet. It receives the account, the scope flag, the stored token
	 * for that scope and the business layer, and it may throw any exception.
	 */
	@FunctionalInterface
	public interface EditUcetAction {
		void perform(Bsp ucet, boolean isVypis, String clientId, BspBLImpl bspBL) throws Exception;
	}

	/**
	 * The steps run in this order: fill a missing IBAN and save it, validate, check the Finbricks
	 * format for the chosen scope, generate a client id, and store it on the account before the
	 * redirect URL is requested. The returned URL comes from the helper using the account's
	 * provider code.
	 */
	public String aktivacniUrl(WSIdable bankovniUcet, RequestContext requestContext, String callbackUrl, String scope) throws Exception {
		Bsp ucet = (Bsp) bankovniUcet;
		BspBLImpl bspBL = (BspBLImpl)getVoBL(requestContext);
		updateUcetWithIban(ucet, bspBL);
		bspBL.validate(ucet);
		boolean isVypis = "AISP".equals(scope);
		DoklIntBLImpl doklIntBL = (DoklIntBLImpl)bspBL.getVoBL(13002);
		
		// The supplier defers the choice of format, so isFinbricks reads the statement format for
		// "AISP" and the order format otherwise.
		Supplier<ElBanFormat> formatSupplier = () -> isVypis ? ucet.getElBanFormatVypis() : ucet.getElBanFormatPrikaz(); 
		if (!FinbricksHelper.isFinbricks(ucet, formatSupplier))
			throw new WSBusinessException(doklIntBL.getMessage("notAvailableForAccount", "Pro použití Finbricks je nutné zvolit formát Finbricks, vyplnit BIC a IBAN. Banka je identifikována pomocí BIC, musí být podporovaná."));

		
		// A null or blank callback is replaced by the success page on the current host and port.
		if (WSStringUtils.trimToNull(callbackUrl) == null)
			callbackUrl = "https://" + CurrentHostAndPort.get() + "/flexi-cdn/success.html?app=finbricks";
		FinbricksHelper helper = new FinbricksHelper(doklIntBL);
		helper.setLogger(helper.getLoggerForUcet(ucet));
		String clientId = helper.generateClientId();
		updateUcetWithToken(ucet, bspBL, isVypis, clientId);
		
		return helper.obtainRedirectUrl(clientId,  FinbricksHelper.providerCode(ucet, true), scope, callbackUrl);
	}
	
	/**
	 * Changes accounts only when revokeToken reports success. The helper may return several
	 * accounts, and they are saved together by updateUcty.
	 */
	public void deaktivovatFinbricks(WSIdable bankovniUcet, RequestContext requestContext, String scope)
			throws Exception {
		checkAndEditUcet(bankovniUcet, requestContext, scope, (ucet, isVypis, clientId, bspBL) -> {
			FinbricksHelper helper = new FinbricksHelper((DoklIntBLImpl)bspBL.getVoBL(13002));
			helper.setLogger(helper.getLoggerForUcet(ucet));
			if (helper.revokeToken(clientId)) {
				List<Bsp> bsps = helper.updateForDeactivation(isVypis, ucet);
				updateUcty(bspBL, bsps);
			}
		});
	}
	
	/**
	 * Recomputes token validity through the helper for the chosen scope and saves the accounts it
	 * returns.
	 */
	public void platnostFinbricks(WSIdable bankovniUcet, RequestContext requestContext, String scope) throws Exception {
		checkAndEditUcet(bankovniUcet, requestContext, scope, (ucet, isVypis, clientId, bspBL) -> {
			FinbricksHelper helper = new FinbricksHelper((DoklIntBLImpl)bspBL.getVoBL(13002));
			helper.setLogger(helper.getLoggerForUcet(ucet));
			List<Bsp> bsps = helper.updateByValidTo("AISP".equals(scope), ucet);
			updateUcty(bspBL, bsps);
		});
	}

	/**
	 * An empty list skips the business task. Otherwise every account is updated inside a single
	 * doBusinessTask call.
	 */
	private void updateUcty(BspBLImpl bspBL, List<Bsp> bsps) throws WSBusinessException
	{
		if (!bsps.isEmpty()) {
			bspBL.doBusinessTask(() -> {
				for (Bsp bsp : bsps) {
					bspBL.update(bsp);
				}
				
				return null;
			});
		}
	}
	
	/**
	 * Refuses with a business exception, before the action runs, unless the account has a token
	 * for the scope and that scope's format has the code "FINBRICKS".
	 */
	private void checkAndEditUcet(WSIdable bankovniUcet, RequestContext requestContext, String scope, EditUcetAction action) throws Exception {
		Bsp ucet = (Bsp) bankovniUcet;
		BspBLImpl bspBL = (BspBLImpl)getVoBL(requestContext);
		boolean isVypis = "AISP".equals(scope);
		String clientId = isVypis ? ucet.getTokenVypis() : ucet.getTokenPrikaz();
		ElBanFormat elBanFormat = isVypis ? ucet.getElBanFormatVypis() : ucet.getElBanFormatPrikaz();
		if (clientId == null || elBanFormat == null || !"FINBRICKS".equals(elBanFormat.getKod())) {
			DoklIntBLImpl doklIntBL = (DoklIntBLImpl)bspBL.getVoBL(13002);
			throw new WSBusinessException(doklIntBL.getMessage("notActiveFinbricksAccount", "Nejedná se o aktivní Finbricks účet."));
		}
		
		action.perform(ucet, isVypis, clientId, bspBL);
	}
	
	/**
	 * Saves the account only when fillIbanIfMissing reports that it changed something.
	 */
	private void updateUcetWithIban(Bsp ucet, BspBLImpl bspBL) throws WSBusinessException {
		boolean dirty = bspBL.fillIbanIfMissing(ucet);
		if (dirty) {
			bspBL.doBusinessTask(() -> {
				bspBL.update(ucet);
				return null;
			});
		}
	}
	
	/**
	 * Setters are chosen by scope. The statement scope also fills a missing download start date,
	 * while the order scope leaves that field alone.
	 */
	private void updateUcetWithToken(Bsp ucet, BspBLImpl bspBL, boolean isVypis, String clientId) throws WSBusinessException {
		BiConsumer<Bsp, String> editToken = isVypis ? Bsp::setTokenVypis : Bsp::setTokenPrikaz;
		BiConsumer<Bsp, Calendar> editPlatnost = isVypis ? Bsp::setTokenVypisPlatiDo : Bsp::setTokenPrikazPlatiDo;
		Consumer<Bsp> editStahovatOd = isVypis ? bspBL::fillStahovatVypisOdIfMissing : vo -> {};
		bspBL.doBusinessTask(() -> {
			editToken.accept(ucet, clientId);
			editStahovatOd.accept(ucet);
			// A null client id also clears the validity date. A non-null id leaves the validity
			// untouched.
			if (clientId == null)
				editPlatnost.accept(ucet, null);
			bspBL.update(ucet);
			return null;
		});
	}
	
	/**
	 * Checks that Dativery is enabled, then validates the account for every action except
	 * flexi-status, broken and fixed, then looks up any add-on already bound to the account. Each
	 * action other than activate needs that add-on and fails with a business exception when it is
	 * missing. A null action skips none of these steps and throws NullPointerException at the
	 * switch.
	 */
	public Object processDativery(WSIdable bankovniUcet, RequestContext requestContext, String action, String serverUrl, AddonBrokenRequest addonBrokenRequest) throws Exception {
		Bsp ucet = (Bsp) bankovniUcet;
		BspBLImpl bspBL = (BspBLImpl) getVoBL(requestContext);
		DoplnekBLImpl doplnekBL = (DoplnekBLImpl) bspBL.getVoBL(30039);

		bspBL.checkIsDativeryEnabled(doplnekBL);
		if (!"flexi-status".equals(action) && !"broken".equals(action) && !"fixed".equals(action) ) {
			bspBL.validate(ucet);
		}
		bspBL.isDativeryEnabledForUcet(ucet);
		
		DoplnekEvidence doplnekEvidence = getDoplnekEvidence();
		Doplnek doplnek = findDativeryDoplnek(ucet, bspBL);

		switch (action) {
			// Activation does not require an existing add-on. It installs one from the account's
			// add-on store id with a request targeting this account, then returns the new add-on's
			// config URL.
			case "activate":
				int addonStoreId = bspBL.getAddonStoreIdForBankovniUcet(ucet);
				WSIdable newDoplnek = doplnekEvidence.activate(String.valueOf(addonStoreId), requestContext, createAddonInstallRequest(ucet), serverUrl);
				return getConfigUrlResponse(requestContext, doplnekEvidence, newDoplnek, serverUrl);
			case "pause":
				doplnekEvidence.pause(requireDativeryDoplnek(doplnek, bspBL), requestContext);
				return null;
			case "unpause":
				doplnekEvidence.unpause(requireDativeryDoplnek(doplnek, bspBL), requestContext);
				return null;
			case "deactivate":
				doplnekEvidence.deactivate(requireDativeryDoplnek(doplnek, bspBL), requestContext);
				return null;
			// The status message is taken from the request when one is given, and null otherwise.
			case "broken":
				doplnekEvidence.broken(requireDativeryDoplnek(doplnek, bspBL), requestContext, addonBrokenRequest != null ? addonBrokenRequest.getStatusMessage() : null);
				return null;
			case "fixed":
				doplnekEvidence.fixed(requireDativeryDoplnek(doplnek, bspBL), requestContext);
				return null;
			case "status":
				String statusUrl = doplnekEvidence.status(requireDativeryDoplnek(doplnek, bspBL), requestContext);
				return getStatusResponse(statusUrl);
			// Answers from the stored add-on record's status and message without calling the
			// add-on evidence.
			case "flexi-status":
				Doplnek flexiDoplnek = (Doplnek)requireDativeryDoplnek(doplnek, bspBL);
				return getFlexiStatusResponse(flexiDoplnek.getStatusK(), flexiDoplnek.getStatusMessage());
			case "config":
				return getConfigUrlResponse(requestContext, doplnekEvidence, requireDativeryDoplnek(doplnek, bspBL), serverUrl);
			// Unknown action names end in a localized business exception that includes the name.
			default:
				throw new WSBusinessException(bspBL.getMessage("unsupportedDativeryAction", "Nepodporovaná akce %p pro Dativery.", new Object[] { action }));
		}
	}

	/**
	 * Wraps the config URL from the add-on evidence in a response marked successful.
	 */
	private AddonConfigUrlResponse getConfigUrlResponse(RequestContext requestContext, DoplnekEvidence doplnekEvidence, WSIdable newDoplnek, String serverUrl) throws WSBusinessException {
		String configUrl = doplnekEvidence.config(newDoplnek, requestContext, serverUrl);
		AddonConfigUrlResponse urlResponse = new AddonConfigUrlResponse();
		urlResponse.setUrl(configUrl);
		urlResponse.setSuccess(true);
		return urlResponse;
	}

	/**
	 * Wraps the status URL in a response marked successful.
	 */
	private AddonStatusResponse getStatusResponse(String statusUrl) {
		AddonStatusResponse addonStatusResponse = new AddonStatusResponse();
		addonStatusResponse.setSuccess(true);
		addonStatusResponse.setStatusUrl(statusUrl);
		return addonStatusResponse;
	}

	/**
	 * Reports the stored status and message, marked successful.
	 */
	private AddonFlexiStatusResponse getFlexiStatusResponse(String status, String statusMessage) {
		AddonFlexiStatusResponse addonFlexiStatusResponse = new AddonFlexiStatusResponse();
		addonFlexiStatusResponse.setSuccess(true);
		addonFlexiStatusResponse.setStatus(status);
		addonFlexiStatusResponse.setStatusMessage(statusMessage);
		return addonFlexiStatusResponse;
	}

	/**
	 * Looks up the add-on evidence from the company context by its type and path.
	 */
	private DoplnekEvidence getDoplnekEvidence() {
		return (DoplnekEvidence) companyContext.getEvidence(EvidenceType.DOPLNEK, EvidenceType.DOPLNEK.getPath());
	}

	/**
	 * Finds the add-on by the account id and the bean resource key. The result may be null, and
	 * requireDativeryDoplnek turns that into an error.
	 */
	private Doplnek findDativeryDoplnek(Bsp ucet, BspBLImpl bspBL) throws WSBusinessException {
		DoplnekBLImpl doplnekBL = (DoplnekBLImpl) bspBL.getVoBL(30039);
		return doplnekBL.findByAddonObject(ucet.getId(), bspBL.getBeanResourceKey());
	}

	/**
	 * A null add-on becomes a business exception asking the user to activate the add-on first.
	 */
	private WSIdable requireDativeryDoplnek(WSIdable doplnek, BspBLImpl bspBL) throws WSBusinessException {
		if (doplnek == null) {
			throw new WSBusinessException(bspBL.getMessage("dativeryAddonNotFound", "K bankovnímu účtu není zatím aktivovaný žádný doplněk. Proveďte nejprve aktivaci doplňku."));
		}
		return doplnek;
	}

	/**
	 * The install request carries a single target object, "bankId", set to the account id.
	 */
	private AddonInstallRequest createAddonInstallRequest(Bsp ucet) {
		AddonInstallRequest request = new AddonInstallRequest();
		request.getObjects().add(new AddonTargetObject("bankId", ucet.getId()));
		return request;
	}

}
