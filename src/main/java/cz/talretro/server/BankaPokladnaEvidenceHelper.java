/*
 * Adds bank and cash-desk operations to the document evidence helper: bulk automatic matching of
 * payments against invoices, generation of advance tax documents (ZDD) for a payment that settles
 * advances, and manual re-matching of one payment to a chosen set of invoices. The ZDD methods
 * take each other's results: readZalohyProZdd yields the advances, readTypDoklZDD and readRaduZDD
 * pick the document type and series from them, readClenDphValues reports advances still needing a
 * VAT classification, vytvorZDD creates and saves the documents, and getGenerovanoMessage reports
 * on them. For manual matching, aktualniStav reads one page of candidate invoices and what is
 * already paid, and rucniParovani compares a target state against that page and replays unpair and
 * pair actions. Each method fetches its business logic object from the request context rather than
 * keeping state in fields.
 */
package cz.talretro.server;

import cz.talretro.api.ActionDescriptor;
import cz.talretro.api.ActionDescriptorIsService;
import cz.talretro.api.ActionMakesSense;
import cz.talretro.api.BankaPokladnaEvidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SimpleValue;
import cz.talretro.api.actions.Action;
import cz.talretro.config.WSBundle;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.WSDaoLocalizedException;
import cz.talretro.net.server.HttpCurrentRequest;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.DoklFakBLImpl;
import cz.talretro.service.dok.impl.DoklIntBLImpl;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.dok.impl.RadaBLImpl;
import cz.talretro.service.dok.impl.TypDoklBLImpl;
import cz.talretro.service.dok.impl.VazbaDoklBLImpl;
import cz.talretro.service.dok.impl.parovani.ParoSetting;
import cz.talretro.service.dok.impl.parovani.Paromod;
import cz.talretro.service.dok.impl.parovani.ParovaniObdobi;
import cz.talretro.service.dok.impl.parovani.ParovaniUhradHelper;
import cz.talretro.service.dok.impl.parovani.ParovaniUhradHromDragonHelper;
import cz.talretro.service.dok.impl.parovani.ParovaniUhradHromHelper;
import cz.talretro.service.dok.impl.parovani.ParovaniUhradParams;
import cz.talretro.service.dok.impl.parovani.ParovaniZalohHelper;
import cz.talretro.service.dok.impl.parovani.ZbytekParovani;
import cz.talretro.service.impl.TransactionalProcess;
import cz.talretro.service.impl.TxAction;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.importer.actions.ParovaniUhradXmlHelper;
import cz.talretro.service.nast.impl.UcetniObdobiBLImpl;
import cz.talretro.service.util.DphCalculatorUtil;
import cz.talretro.service.vyk.impl.DoklFakUhrBLImpl;
import cz.talretro.util.WSMath;
import cz.talretro.vo.Modul;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WSKodable;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.dok.Rada;
import cz.talretro.vo.dok.TypDokl;
import cz.talretro.vo.dok.VazbaDokl;
import cz.talretro.vo.nast.UcetniObdobi;
import cz.talretro.vo.ucto.ClenDph;
import cz.talretro.vo.ucto.Mena;
import cz.talretro.vo.vyk.DoklFakUhr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BankaPokladnaEvidenceHelper extends DokladEvidenceHelper implements BankaPokladnaEvidence {
    private static final Logger LOG = LoggerFactory.getLogger(BankaPokladnaEvidenceHelper.class);

    public BankaPokladnaEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
    }

    /**
     * Starts from the inherited actions and appends automatic matching only when the business
     * logic object is a finance-module document; otherwise the inherited collection is returned
     * unchanged.
     */
    @Override
    public Collection<ActionDescriptor> getActions(RequestArgs requestArgs, Object instance) throws WSBusinessException {
        Collection<ActionDescriptor> actions = super.getActions(requestArgs, instance);

        final WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        if (lzeProvestAutomatickeParovani(voBL)) {
            actions.add(createAutomatickeParovaniActionDesc(voBL.getBundle()));
        }

        return actions;
    }

    /**
     * The action URL carries the current HTTP request's query string, so the listing's filter
     * reaches the matching endpoint; for example the query "a=b" gives
     * "/automaticke-parovani?a=b", while a null or empty query gives the bare path with no "?".
     */
    private ActionDescriptor createAutomatickeParovaniActionDesc(WSBundle bundle) {
        String actionName = bundle.getLabelTitle("automatickeParovani");
        String query = HttpCurrentRequest.getCurrentRequest().getQueryString();
        String url = "/automaticke-parovani" + (StringUtils.isNotEmpty(query) ? "?" + query : "");
        return new ActionDescriptor(
                "automaticke-parovani",
                actionName,
                ActionMakesSense.ONLY_WITHOUT_INSTANCE_AND_NOT_IN_CREATE,
                true,
                ActionDescriptorIsService.NO)
                .withOwnUrl(url);
    }

    /**
     * Guard shared by both matching entry points, turning a failed finance-module test into a
     * localized business error.
     */
    private void checkLzeProvestAutomatickeParovani(WSValueObjectBL bl) throws WSBusinessException {
        if (!lzeProvestAutomatickeParovani(bl)) {
            String errMsg = bl.getMessage("automatickeParovaniJinyModul", "Automatické párování lze provést pouze v bance a pokladně.");
            throw new WSBusinessException(errMsg);
        }
    }

    /**
     * True only when the object is a DoklIntBLImpl whose module reports isFinance; any other
     * business logic type gives false.
     */
    private boolean lzeProvestAutomatickeParovani(WSValueObjectBL voBl) {
        if (voBl instanceof DoklIntBLImpl) {
            Modul modul = ((DoklIntBLImpl) voBl).getModul();
            if (modul.isFinance()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Automatické párování úhrad v bance a pokladně.
     *
     * @param filter filtr dokladů
     * @param paromod název režimu párování, volitelný
     * @param obdobi název období párování, volitelný
     * @param rozdilCastka povolený rozdíl částek, volitelný
     * @param rozdilZauctovat ano/ne - rozdíl zaúčtovat
     * @return počet spárovaných dokladů
     * @throws WSBusinessException
     */
    public int automatickeParovani(RequestArgs requestArgs, String filter, Request request, UriInfo ui
            , String paromod, String obdobi, Double rozdilCastka, String rozdilZauctovat
    )
            throws WSBusinessException {

        DoklIntBLImpl bl = (DoklIntBLImpl) getVoBL(requestArgs.getRequestContext());
        checkLzeProvestAutomatickeParovani(bl);
        // The filter is applied to the business logic object so that getAllFilters, passed to the
        // helper on the next line, selects the documents to be matched.
        addFilterToBL(filter, bl, requestArgs, request, ui);
        ParovaniUhradHromHelper helper = new ParovaniUhradHromHelper(bl.getFormInfo().getId(), bl.getProject(), bl.getAllFilters(), bl.getOrder());
        // A custom setting is built only when at least one of mode, period or amount difference is
        // given; rozdilZauctovat on its own does not trigger it, and the helper then keeps its own
        // setting.
        if (paromod != null || obdobi != null || rozdilCastka != null) {
            // getEnum returning null for an unknown name is caught by checkNotNullParams below and
            // reported with the user's original text.
            Paromod pmd = (paromod != null) ? Paromod.getEnum(paromod) : Paromod.DEFAULT;
            ParovaniObdobi parObdobi = (obdobi != null) ? ParovaniObdobi.getEnum(obdobi) : ParovaniObdobi.DEFAULT;
            // Defaults used when only some parameters are given: no allowed amount difference, and
            // the difference is posted.
            Double rozdil = 0.0;
            Boolean zauctovat = true;
            //zkontroluju zadone defaulty. Jestli user nesplel nazev budou nastavene vysse z nenulych na null.
            if (rozdilCastka != null) {
                rozdil = rozdilCastka;
            }
            if (rozdilZauctovat != null) {
                // BooleanUtils.toBooleanObject gives null for text it does not recognize, so for
                // example "ano" yields null here and the check below rejects it, while "true" or
                // "yes" give true.
                zauctovat = BooleanUtils.toBooleanObject(rozdilZauctovat);
            }

            // The amount difference needs no check here because it already arrives as a Double.
            checkNotNullParams("mod", pmd, paromod, bl);
            checkNotNullParams("obdobi", parObdobi, obdobi, bl);
            checkNotNullParams("zauctovat-rozdil", zauctovat, rozdilZauctovat, bl);

            helper.setParoSetting(new ParoSetting(pmd, parObdobi, rozdil, zauctovat));
        }
        try {
            // paruj runs the matching; its outcome is read from getStav rather than from an
            // exception.
            helper.paruj();

            // stav 5: párování dokončeno, stav 3: párování nelze dokončit
            if (5 == helper.getStav()) {
                return helper.getPocetSparovanych();
            } else if (3 == helper.getStav()) {
                String msg = bl.getMessage("parovaniUhradAutoNelzeDokoncit", "Automatické tvorby spojení úhrady nelze dokončit.");
                throw new WSBusinessException(msg);
            } else {
                // Any state other than the two handled ones is treated as a programming error, not
                // as a business error shown to the user.
                throw new IllegalStateException("Unknown state " + helper.getStav());
            }
        } finally {
            // dispose runs in finally so the helper is released after success, after the business
            // error for state 3, and after any other exception.
            helper.dispose();
        }
    }

    /**
     * Pokud je uživatelem zadaný parametr neplatný, vyhodí WSBusinessException.
     *
     * @param param       - název parametru, jeho neplatnost se ohlásí ve výjimce
     * @param parsedValue - převedená hodnota, null znamená neplatnou hodnotu
     * @param userHodnota - hodnota zadaná uživatelem
     * @param bl
     */
    private void checkNotNullParams(String param, final Object parsedValue, final Object userHodnota, WSValueObjectBL bl) throws WSBusinessException {
        // The message template has two %p placeholders filled in order from the parameter name and
        // the user's value, e.g. "mod" and "xyz" for an unknown mode.
        if (parsedValue == null) {
            String msg = bl.getMessage("parovaniUhradAutoParomod.neplatnaHodnota", "Parametr '%p' obsahuje neplatnou hodnotu '%p'!", new Object[]{param, userHodnota});
            throw new WSBusinessException(msg);
        }
    }

    /**
     * Advanced variant with no user settings: the helper works over every period
     * (ParovaniObdobi.VSECHNA) for the filtered documents, and any Throwable from the run is
     * rethrown as a business error carrying only its message.
     */
    public void automatickeParovaniPokrocile(RequestArgs requestArgs, String filter, Request request, UriInfo ui)
            throws WSBusinessException {
        DoklIntBLImpl bl = (DoklIntBLImpl) getVoBL(requestArgs.getRequestContext());
        checkLzeProvestAutomatickeParovani(bl);
        addFilterToBL(filter, bl, requestArgs, request, ui);
        ParovaniUhradHromDragonHelper helper = new ParovaniUhradHromDragonHelper(bl.getFormInfo().getId(), bl.getUctoProject(), bl.getAllFilters(), bl.getOrder(), ParovaniObdobi.VSECHNA);

        try {
            helper.processRun();
        } catch (Throwable th) {
            throw new WSBusinessException(th.getMessage());
        } finally {
            helper.dispose();
        }
    }

    /**
     * Preconditions, checked in this order: the payment must be fully matched, it must be linked
     * to at least one paid advance, at least one of those advances must not yet be deducted, and
     * the payment must not already have a ZDD link. The returned list holds only the undeducted
     * advances.
     */
    public List<WSIdable> readZalohyProZdd(WSIdable doklIntIdable, RequestContext requestContext) throws WSBusinessException {
        DoklInt doklInt = (DoklInt) doklIntIdable;
        DoklIntBLImpl doklIntBL = (DoklIntBLImpl) getVoBL(requestContext);
        if (!doklInt.isSparovano()) {
            String errMsg = doklIntBL.getMessage("zalohyZddGenNesparovano", "Doklad není kompletně spárován. Nelze vygenerovat ZDD.");
            throw new WSBusinessException(errMsg);
        }
        // Business logic for document links, looked up by its form id.
        VazbaDoklBLImpl vazbaBL = (VazbaDoklBLImpl) doklIntBL.getVoBL(30003);
        List<WSIdable> zalohy = new ArrayList<>();
        try {
            final List<DoklFak> zalohyNac = vazbaBL.findUhrazeneZalohy(doklInt);
            if (zalohyNac.size() < 1) {
                String errMsg = vazbaBL.getMessage("zalohyZddGenNeniZaloha", "Vybraný doklad není spárován se zálohou.");
                throw new WSBusinessException(errMsg);
            }
            for (DoklFak zaloha : zalohyNac) {
                // An advance that already has a deduction link is skipped, so a second ZDD is not
                // produced for it.
                if (!vazbaBL.existVazba(zaloha, false, new String[]{"typVazbyDokl.odpocetZALOHY"})) {
                    zalohy.add(zaloha);
                }
            }
            // Checked after filtering, so when every advance is deducted the user sees this
            // message even if a ZDD link also exists.
            if (zalohy.size() <= 0) {
                String errMsg = doklIntBL.getMessage("zalohyZddGenOdpocteny", "Všechny zálohy navázané na tuto úhradu jsou již odpočteny.");
                throw new WSBusinessException(errMsg);
            }

            if (vazbaBL.existVazba(doklInt, false, new String[]{"typVazbyDokl.vazbaZDD"})) {
                String errMsg = doklIntBL.getMessage("zalohyZddGenJizExistuje", "Pro vybraný doklad již existuje ZDD.");
                throw new WSBusinessException(errMsg);
            }

            return zalohy;

        } catch (WSDaoLocalizedException exc) {
            throw new WSBusinessException(exc.getLocalizedMessage());
        } catch (WSDaoException ex) {
            String errMsg = doklIntBL.getMessage("zalohyChybaZddGen", "Chyba při generování zálohového daňového dokladu.");
            throw new WSBusinessException(errMsg);
        }
    }

    /**
     * Returns true as soon as any DoklFak in the list has a non-blank received document number;
     * other element types are ignored and an empty list gives false.
     */
    public boolean existujeCisDosle(List<WSIdable> zalohy) {
        for (WSIdable zal : zalohy) {
            if (zal instanceof DoklFak) {
                if (StringUtils.isNotBlank(((DoklFak) zal).getCisDosle())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The direction is taken from the first advance only: a receipt uses the default type for
     * issued-invoice ZDDs, anything else the one for received-invoice ZDDs. The list must be
     * non-empty with a DoklFak first, as readZalohyProZdd returns it.
     */
    public WSIdable readTypDoklZDD(List<WSIdable> zalohy, RequestContext requestContext) throws WSBusinessException {
        DoklIntBLImpl doklIntBL = (DoklIntBLImpl) getVoBL(requestContext);
        WSIdable typZDD = null;
        if ("typPohybu.prijem".equals(((DoklFak) zalohy.get(0)).getTypPohybuK())) {
            typZDD = doklIntBL.getUctoProject().getNastaveni(doklIntBL.getSessionManager()).getTdFavZalohovyDanDokl();
        } else {
            typZDD = doklIntBL.getUctoProject().getNastaveni(doklIntBL.getSessionManager()).getTdFapZalohovyDanDokl();
        }
        // A missing default type in the settings stops generation with a message telling the user
        // where to fill it in.
        if (typZDD == null) {
            String errMsg = doklIntBL.getMessage("zalohyChybiVychoziTypDoklZDD"
                    , "Není vyplněn výchozí typ zálohových daňových dokladů. Vyplňte ho prosím v Nastavení -> Autom. operace -> Zálohový daňový doklad.");
            throw new WSBusinessException(errMsg);
        }
        return typZDD;
    }

    /**
     * Same direction rule as readTypDoklZDD, decided by the first advance: a receipt takes the
     * type's receipt series, anything else its expense series.
     */
    public WSIdable readRaduZDD(List<WSIdable> zalohy, WSIdable typDoklZDD, RequestContext requestContext) throws WSBusinessException {
        Rada rada = null;
        if ("typPohybu.prijem".equals(((DoklFak) zalohy.get(0)).getTypPohybuK())) {
            rada = ((TypDokl) typDoklZDD).getRadaPrijem();
        } else {
            rada = ((TypDokl) typDoklZDD).getRadaVydej();
        }
        if (rada == null) {
            String errMsg = getVoBL(requestContext).getMessage("zalohyChybiVychoziRadaTypuDoklZDD"
                    , "U výchozího typu zálohových daňových dokladů není vyplněna řada. Vyplňte ji prosím v Nastavení -&gt; Autom. operace -&gt; Zálohový daňový doklad.");
            throw new WSBusinessException(errMsg);
        }
        return rada;
    }

    /**
     * Builds a ZDD for every advance with createZDD, as doVytvorZDD does but without carrying over
     * received numbers, only to find those left without a VAT classification while the ZDD date
     * falls where the company is a VAT payer. The result is empty when none lack one; otherwise it
     * has one entry whose key lists every VAT classification (code, text) and whose value lists
     * the advances needing one.
     */
    public Map<List<SimpleValue>, List<SimpleValue>> readClenDphValues(
            WSIdable doklIntIdable,
            List<WSIdable> zalohy,
            WSIdable typDoklZDDIdable,
            WSIdable radaIdable,
            RequestContext requestContext
    ) throws WSBusinessException {

        DoklIntBLImpl doklIntBL = (DoklIntBLImpl) getVoBL(requestContext);
        RadaBLImpl radaBL = (RadaBLImpl) doklIntBL.getVoBL(30007);
        TypDoklBLImpl typDoklBL = (TypDoklBLImpl) doklIntBL.getVoBL(30051);

        DoklInt uhrada = (DoklInt) doklIntIdable;
        // Type and series are reloaded by id so that full entities, not just the passed
        // identifiers, go into createZDD.
        TypDokl zddTD = (TypDokl) typDoklBL.findByPk(typDoklZDDIdable.getId());
        Rada rada = (Rada) radaBL.findByPk(radaIdable.getId());

        boolean isPlatce = doklIntBL.isPlatceDph(uhrada);
        ParovaniZalohHelper zalohHlp = doklIntBL.getParovaniZaloh();
        List<SimpleValue> zalohyBezClenDph = new ArrayList<SimpleValue>();
        for (WSIdable zalohaIdable : zalohy) {
            DoklFak zaloha = (DoklFak) zalohaIdable;
            // Set only for a single advance whose currency differs from the payment's, ignoring
            // currency version; e.g. one advance in EUR paid by a CZK payment gives true, while
            // two advances always give false.
            boolean bZddRuzneMenyJednaKuJedne = zalohy.size() == 1 && !Mena.equalsIgnoreVersion(zaloha.getMena(), uhrada.getMena());

            DoklFak zdd = zalohHlp.createZDD(uhrada, zaloha, zddTD, rada, isPlatce, bZddRuzneMenyJednaKuJedne, false);
            // A classification is requested only when createZDD left none and the ZDD's date is in
            // a VAT-payer period.
            if ((zdd.getClenDph() == null) && doklIntBL.isPlatceDph(zdd.getDatumDokladu())) {
                zalohyBezClenDph.add(new SimpleValue(zaloha.getKod(), zaloha.toString()));
            }
        }
        Map<List<SimpleValue>, List<SimpleValue>> zalohySClenenim
                = new HashMap<List<SimpleValue>, List<SimpleValue>>();
        if (zalohyBezClenDph.isEmpty()) {
            return zalohySClenenim;
        }

        WSValueObjectBLImpl subVoBL = (WSValueObjectBLImpl) getVoBL(requestContext).getVoBL(20025);
        List<SimpleValue> svs = new ArrayList<SimpleValue>();

        try {
            for (Object o : subVoBL.readAll()) {
                if (o instanceof WSKodable) {
                    WSKodable kodable = (WSKodable) o;
                    svs.add(new SimpleValue(kodable.getKod(), kodable.toString()));
                } else {
                    // A non-WSKodable element aborts with an IllegalStateException, which the
                    // WSDaoException handler below does not catch.
                    throw new IllegalStateException("Vo objekty bl s formId=20025 nejsou WSKodable.");
                }
            }
        } catch (WSDaoException exc) {
            BankaPokladnaEvidenceHelper.LOG.error("Could not read all entities.", exc);
        }

        // The options list is used as the map key, so the map never holds more than this one
        // entry.
        zalohySClenenim.put(svs, zalohyBezClenDph);
        return zalohySClenenim;
    }

    /**
     * The project's accounting period is switched to the one containing the payment's date while
     * the ZDDs are built, and the previous period is restored in finally, whether creation
     * succeeds or throws.
     */
    public List<WSIdable> vytvorZDD(WSIdable doklIntIdable, List<WSIdable> zalohy, WSIdable typDoklZDDIdable,
                                    WSIdable radaIdable, List<String> kodyZalohSClenenim, boolean prenasetCisDosle, RequestContext requestContext
    ) throws WSBusinessException {

        DoklIntBLImpl voBl = (DoklIntBLImpl) getVoBL(requestContext);
        UctoProject project = voBl.getUctoProject();
        /*
		 * nastavit účetní období podle data úhrady v době vytváření ZDD
		 */
        final UcetniObdobi oldUcetniObdobi = project.getUcetniObdobi();
        try {
            UcetniObdobiBLImpl ucetniObdobiBl = (UcetniObdobiBLImpl) voBl.getVoBL(1005);
            DoklInt uhrada = (DoklInt) doklIntIdable;
            UcetniObdobi ucetniObdobi = ucetniObdobiBl.findUcetniObdobiKDatu(uhrada.getDatumDokladu());
            project.setUcetniObdobi(ucetniObdobi);

            return doVytvorZDD(doklIntIdable, zalohy, typDoklZDDIdable,
                    radaIdable, kodyZalohSClenenim, prenasetCisDosle, requestContext);

        } finally {
            project.setUcetniObdobi(oldUcetniObdobi);
        }
    }

    /**
     * For each advance, creates a ZDD, fills in the user's VAT classification where one is needed,
     * and sets its amounts from the payment link; all ZDDs are saved together only after the loop,
     * so an error for any advance leaves nothing saved.
     */
    private List<WSIdable> doVytvorZDD(WSIdable doklIntIdable, List<WSIdable> zalohy, WSIdable typDoklZDDIdable,
                                       WSIdable radaIdable, List<String> kodyZalohSClenenim, boolean prenasetCisDosle, RequestContext requestContext
    ) throws WSBusinessException {

        DoklIntBLImpl doklIntBL = (DoklIntBLImpl) getVoBL(requestContext);
        VazbaDoklBLImpl vazbaBL = (VazbaDoklBLImpl) doklIntBL.getVoBL(30003);
        RadaBLImpl radaBL = (RadaBLImpl) doklIntBL.getVoBL(30007);
        TypDoklBLImpl typDoklBL = (TypDoklBLImpl) doklIntBL.getVoBL(30051);
        WSValueObjectBLImpl clenDphBL = (WSValueObjectBLImpl) getVoBL(requestContext).getVoBL(20025);

        DoklInt uhrada = (DoklInt) doklIntIdable;
        TypDokl zddTD = (TypDokl) typDoklBL.findByPk(typDoklZDDIdable.getId());
        Rada rada = (Rada) radaBL.findByPk(radaIdable.getId());

        boolean isPlatce = doklIntBL.isPlatceDph(uhrada);
        ParovaniZalohHelper zalohHlp = doklIntBL.getParovaniZaloh();
        Map<DoklFak, DoklFak> zdds = new LinkedHashMap<DoklFak, DoklFak>();

        for (WSIdable zalohaIdable : zalohy) {
            DoklFak zaloha = (DoklFak) zalohaIdable;

            // Same single-advance, different-currency rule as in readClenDphValues; setCastkyZDD
            // uses it to take the advance's full total instead of the linked amount.
            boolean bZddRuzneMenyJednaKuJedne = zalohy.size() == 1 && !Mena.equalsIgnoreVersion(zaloha.getMena(), uhrada.getMena());
            DoklFak zdd = zalohHlp.createZDD(uhrada, zaloha, zddTD, rada, isPlatce, bZddRuzneMenyJednaKuJedne, prenasetCisDosle);

            if ((zdd.getClenDph() == null) && doklIntBL.isPlatceDph(zdd.getDatumDokladu())) {
                // položky mají tvar "kódZálohy^^^kódČleněníDph"
                for (String kodAcd : kodyZalohSClenenim) {
                    // For example "Z1^^^ABC" gives endCode 2, advance code "Z1" and classification
                    // code "ABC" from offset 5; an entry without the separator gets a null advance
                    // code and never matches, and the first matching entry wins.
                    int endCode = kodAcd.indexOf("^^^");
                    String kodZalohy = (endCode != -1) ? kodAcd.substring(0, endCode) : null;
                    if (zaloha.getKod().equals(kodZalohy)) {
                        String kodClenDph = kodAcd.substring(endCode + 3);
                        WSValueObject clenDph = clenDphBL.findByCode(kodClenDph);
                        zdd.setClenDph((ClenDph) clenDph);
                        break;
                    }
                }
                // No matching entry, or a code that findByCode does not resolve, stops the whole
                // generation before anything is saved.
                if (zdd.getClenDph() == null) {
                    String errMsg = doklIntBL.getMessage("zalohyZddNevygenerovan", "Zálohový daňový doklad nebyl vygenerován.");
                    throw new WSBusinessException(errMsg);
                }
            }

            // The link between advance and payment gives the amount this payment paid on the
            // advance, which becomes the ZDD total unless the different-currency rule applies.
            VazbaDokl vazba = vazbaBL.findVazbu(zaloha, uhrada, "typVazbyDokl.uhradaZALOHY");
            setCastkyZDD(doklIntBL, zdd, vazba.getCastka(), doklIntBL.isCiziMena(zdd), zaloha, isPlatce, bZddRuzneMenyJednaKuJedne);
            // The key is the ZDD and the value is its advance. The returned list comes from the
            // LinkedHashMap key set, so its order follows the advances' order.
            zdds.put(zdd, zaloha);
        }

        // Persists the payment and all new ZDDs in one call, with the ZDD-to-advance pairs from
        // the map.
        doklIntBL.updateDokladAndCreateZDDs(uhrada, zdds);

        return new ArrayList<WSIdable>(zdds.keySet());
    }

    /**
     * Builds the VAT calculator from the advance with the ZDD's exchange rate, picks the foreign-
     * or base-currency calculator by the ZDD's currency, resets the total when needed, applies the
     * rate for foreign currency, and finally recomputes the ZDD's sums through the business logic
     * for the ZDD's own form. It always returns true.
     */
    private boolean setCastkyZDD(DoklIntBLImpl doklIntBL, DoklFak zdd, double castkaVazbaIn, boolean ciziMena, DoklFak zaloha, boolean jePlatce, boolean bZddRuzneMenyJednaKuJedne) throws WSBusinessException {
        DphCalculatorUtil dphUtil = doklIntBL.createDphCalculator(zaloha);
        dphUtil.setKurz(zdd.getKurzZaJednotku());

        DphCalculatorUtil.MultiDphCalculator dphCalc = ciziMena
                ? dphUtil.getMultiDphCalcProCiziMenu()
                : dphUtil.getMultiDphCalcProZaklMenu();

        // u jediné zálohy v jiné měně než úhrada se použije celková částka zálohy
        double castkaVazba = castkaVazbaIn;
        // Example: one advance in a foreign currency paid by a payment in another currency takes
        // the advance's total in its own currency; a base-currency advance takes its base total.
        if (bZddRuzneMenyJednaKuJedne) {
            if (doklIntBL.getUctoProject().isCiziMena(zaloha.getMena())) {
                castkaVazba = zaloha.getSumCelkemMen();
            } else {
                castkaVazba = zaloha.getSumCelkem();
            }
        }
        if (jePlatce) {
            // && binds tighter than ||, so the total is reset when both the standard and reduced
            // bases are zero, or when the total differs from the linked amount; e.g. total 1000
            // against a linked 1210 is reset to 1210, while equal totals with a non-zero base are
            // left alone.
            if ((dphCalc.getZklZakl() == 0) && (dphCalc.getZklSniz() == 0) || (dphCalc.getCelkCelkem() != castkaVazba)) {
                dphCalc.setCelkCelkem(castkaVazba, true);
            }
        } else {
            // For a non-payer only a differing total is reset, passing false instead of true as
            // the second argument.
            if (dphCalc.getCelkCelkem() != castkaVazba) {
                dphCalc.setCelkCelkem(castkaVazba, false);
            }
        }

        // The rate is applied only for a foreign-currency ZDD, after its total has been set.
        if (ciziMena) {
            dphUtil.applyKurz();
        }

        DoklFakBLImpl doklFakBL = (DoklFakBLImpl) doklIntBL.getVoBL(DokladBLImpl.getFormIdForVO(zdd));
        doklFakBL.refreshAllSumy(zdd, dphUtil);
        return true;

    }

    /**
     * Builds the success message, adds a variable-symbol note when the first advance is not a
     * receipt, and for a VAT payer adds a warning naming each ZDD whose advance has both bases
     * zero or a total differing from the linked amount.
     */
    public String getGenerovanoMessage(WSIdable doklIntIdable, List<WSIdable> zdds, List<WSIdable> zalohy, RequestContext requestContext) {
        DoklIntBLImpl doklIntBL = (DoklIntBLImpl) getVoBL(requestContext);
        VazbaDoklBLImpl vazbaBL = (VazbaDoklBLImpl) doklIntBL.getVoBL(30003);
        String msg = doklIntBL.getMessage("zalohyZddVygenerovan", "Zálohový daňový doklad byl úspěšně vygenerován.");
        if (!"typPohybu.prijem".equals(((DoklFak) zalohy.get(0)).getTypPohybuK())) {
            msg += "\n" + doklIntBL.getMessage("zalohyZddUpravitVarSym", "Na vygenerovaném dokladu je třeba upravit variabilní symbol.");
        }
        /* upozornění na ZDD bez daně nebo s částkou nesouhlasící s vazbou
		 */
        DoklInt uhrada = (DoklInt) doklIntIdable;
        try {
            boolean isPlatce = doklIntBL.isPlatceDph(uhrada);
            if (isPlatce) {
                // This loop assumes zdds and zalohy line up by index. vytvorZDD returns its list
                // in the order of the advances it was given.
                for (int i = 0; i < zalohy.size(); i++) {
                    DoklFak zaloha = (DoklFak) zalohy.get(i);
                    // zdds must come from vytvorZDD for this same list of advances, or the ZDD
                    // named in a warning belongs to another advance.
                    DoklFak zdd = (DoklFak) zdds.get(i);
                    VazbaDokl vazba = vazbaBL.findVazbu(zaloha, uhrada, "typVazbyDokl.uhradaZALOHY");
                    // The check uses a calculator built from the advance, with the currency choice
                    // taken from the ZDD.
                    DphCalculatorUtil dphUtil = doklIntBL.createDphCalculator(zaloha);
                    final boolean ciziMena = doklIntBL.isCiziMena(zdd);
                    DphCalculatorUtil.MultiDphCalculator dphCalc = ciziMena
                            ? dphUtil.getMultiDphCalcProCiziMenu()
                            : dphUtil.getMultiDphCalcProZaklMenu();
                    if (((dphCalc.getZklZakl() == 0) && (dphCalc.getZklSniz() == 0)) || (dphCalc.getCelkCelkem() != vazba.getCastka())) {
                        msg += "\n" + doklIntBL.getMessage("zalohyZddJeBezDaneNeboNesouhlasiCastkaVazby", "Vytvořený ZDD %p je zadaný bez daně nebo nesouhlasí částka s vazbou. Upravte ho prosím ručně.", new Object[]{zdd.getKod()});
                    }
                }
            }
        } catch (WSDaoException exc) {
            BankaPokladnaEvidenceHelper.LOG.error("Could not generate the message.", exc);
        }
        return msg;
    }

    /**
     * Evidence order for a receipt puts issued invoices and receivables first, then received
     * invoices and liabilities; the expense array below reverses the two groups.
     */
    private static final EvidenceType[] EVIDENCE_PRO_PAROVATELNE_FAKTURY_PRIJ = {
            EvidenceType.FAKTURA_OUT, EvidenceType.POHLEDAVKA, EvidenceType.FAKTURA_IN, EvidenceType.ZAVAZEK};
    private static final EvidenceType[] EVIDENCE_PRO_PAROVATELNE_FAKTURY_VYD = {
            EvidenceType.FAKTURA_IN, EvidenceType.ZAVAZEK, EvidenceType.FAKTURA_OUT, EvidenceType.POHLEDAVKA};

    /**
     * Chooses the evidence list by the paying document's direction: receipt versus anything else.
     */
    public EvidenceType[] evidenceProParovatelneFaktury(WSIdable uhrazujiciDoklIdable, RequestArgs requestArgs) {
        DoklInt uhrazujiciDokl = (DoklInt) uhrazujiciDoklIdable;

        if ("typPohybu.prijem".equals(uhrazujiciDokl.getTypPohybuK())) {
            return EVIDENCE_PRO_PAROVATELNE_FAKTURY_PRIJ;
        } else {
            return EVIDENCE_PRO_PAROVATELNE_FAKTURY_VYD;
        }
    }

    /**
     * Counts candidate rows for this payment, its firm and the invoice modules from
     * getModulyFaktur; aktualniStav also passes the credit-note modules.
     */
    public int celkemKandidatuNaUhradu(WSIdable uhrazujiciDoklIdable, RequestArgs requestArgs) throws WSBusinessException {
        DoklIntBLImpl voBl = (DoklIntBLImpl) getVoBL(requestArgs.getRequestContext());
        DoklInt uhrazujiciDokl = (DoklInt) uhrazujiciDoklIdable;
        final String[] moduly = voBl.getParovaniUhrad().getModulyFaktur(uhrazujiciDokl);
        DoklFakUhrBLImpl uhradaBl = (DoklFakUhrBLImpl) voBl.getVoBL(24042);
        uhradaBl.setParameters(uhrazujiciDokl.getId(), moduly, uhrazujiciDokl.getFirma());
        return uhradaBl.readRowCount();
    }

    /**
     * Loads the payment's links and matched invoices, reads the page start..start+count of
     * candidates, loads each full invoice through the business logic for its module, and records
     * the already-paid amount for candidates this payment already pays. Candidates keep their read
     * order; a module other than FAV, FAP, PHL or ZAV gets no evidence type entry.
     */
    public StavSparovani aktualniStav(WSIdable uhrazujiciDoklIdable, int start, int count, RequestArgs requestArgs) throws WSBusinessException {
        DoklIntBLImpl voBl = (DoklIntBLImpl) getVoBL(requestArgs.getRequestContext());
        ParovaniUhradHelper parovaniUhradHelper = new ParovaniUhradHelper(voBl);
        DoklInt uhrazujiciDokl = (DoklInt) uhrazujiciDoklIdable;
        final String[] moduly = voBl.getParovaniUhrad().getModulyFaktur(uhrazujiciDokl);
        final String[] modulyDobropis = voBl.getParovaniUhrad().getModulyFakturDobropis(uhrazujiciDokl);
        String[] vsechnyModuly = ArrayUtils.addAll(moduly, modulyDobropis);
        voBl.loadVazbyDokl(uhrazujiciDokl);
        voBl.loadSparovaneFakturyUhradou(uhrazujiciDokl);
        Set<DoklFak> uhrazeneFak = uhrazujiciDokl.getUhrazeneDoklFak();

        DoklFakUhrBLImpl uhradaBl = (DoklFakUhrBLImpl) voBl.getVoBL(24042);
        uhradaBl.setParameters(uhrazujiciDokl.getId(), vsechnyModuly, uhrazujiciDokl.getFirma());

        LinkedHashMap<Integer, DoklFak> kandidatiNaUhradu = new LinkedHashMap<Integer, DoklFak>();
        Map<Integer, EvidenceType> evidenceKandidatu = new HashMap<Integer, EvidenceType>();
        Map<Integer, Double> uhrazeneFakCastky = new HashMap<Integer, Double>();

        for (DoklFakUhr kandidat : uhradaBl.readPage(start, count)) {
            // The form id is derived from the candidate's module so the invoice is loaded by the
            // business logic that owns it.
            int formId = WSValueObjectBLImpl.getPotentiallyWrongFormId(DoklFak.class, kandidat.getModul());
            DoklFakBLImpl fakVoBl = (DoklFakBLImpl) voBl.getVoBL(formId);

            DoklFak kandidatFak = (DoklFak) fakVoBl.findByPk(kandidat.getId());
            kandidatiNaUhradu.put(kandidatFak.getId(), kandidatFak);
            if ("FAV".equals(kandidatFak.getModul())) {
                evidenceKandidatu.put(kandidatFak.getId(), EvidenceType.FAKTURA_OUT);
            } else if ("FAP".equals(kandidatFak.getModul())) {
                evidenceKandidatu.put(kandidatFak.getId(), EvidenceType.FAKTURA_IN);
            } else if ("PHL".equals(kandidatFak.getModul())) {
                evidenceKandidatu.put(kandidatFak.getId(), EvidenceType.POHLEDAVKA);
            } else if ("ZAV".equals(kandidatFak.getModul())) {
                evidenceKandidatu.put(kandidatFak.getId(), EvidenceType.ZAVAZEK);
            }
            if (uhrazeneFak.contains(kandidatFak)) {
                uhrazeneFakCastky.put(kandidatFak.getId(), parovaniUhradHelper.getJizUhrazeno(kandidatFak));
            }
        }

        return new StavSparovani(uhrazujiciDokl, uhrazeneFakCastky, parovaniUhradHelper.getSumCelkem(uhrazujiciDokl), parovaniUhradHelper.getZbyvaSparovatUhradou(uhrazujiciDokl),
                kandidatiNaUhradu, evidenceKandidatu);
    }


    // PAROVANI RUCNE ZADANYCH UHRAD

    public boolean rucniParovani(StavSparovani cilovyStav, boolean zbytekZauctovat, int start, int count, RequestArgs requestArgs) throws WSBusinessException {

        // Převede spárování úhrady do cílového stavu. Vrací false, pokud se cílový stav neliší od aktuálního.

        DoklInt uhrazujiciDokl = (DoklInt) cilovyStav.getUhrazujiciDokl();
        // The current state is read for the same page, so only that page's candidates can be
        // targeted.
        StavSparovani pocatecniStav = aktualniStav(uhrazujiciDokl, start, count, requestArgs);

        // When nothing differs from the current page state, false is returned and no actions run.
        if (pocatecniStav.isSameAs(cilovyStav)) {
            return false;
        }

        Map<Integer, DoklFak> kandidati = pocatecniStav.getKandidatiNaUhradu();

        DoklIntBLImpl voBl = (DoklIntBLImpl) getVoBL(requestArgs.getRequestContext());

        // Získám info o tom, jestli lze zaúčtovat zbytek
        DoklFak posledniUcetni = null; // podklad pro případné zaúčtování zbytku
        // Every target id must be a candidate on the page; the accounting invoice kept is the last
        // one met in the target map's iteration order, e.g. targets A (non-accounting), B and C
        // (both accounting) in that order keep C.
        for (Map.Entry<Integer, Double> entry : cilovyStav.getUhrazeneFakCastky().entrySet()) {
            Integer id = entry.getKey();
            Double castka = entry.getValue();
            assert id != null;
            assert castka != null;

            DoklFak uhrazovanaFak = kandidati.get(id);
            if (uhrazovanaFak == null) {
                throw new WSBusinessException(voBl.getMessage("dokladNelzeUhradit", "Doklad [%p] nelze uhradit", new Object[]{id}));
            }
            if (uhrazovanaFak.isUcetni()) {
                posledniUcetni = uhrazovanaFak;
            }
        }

        // Posting the remainder needs an accounting invoice to post it against.
        if (zbytekZauctovat && posledniUcetni == null) {
            throw new WSBusinessException(voBl.getMessage("zbytekNelzeZauctovat", "Zbytek nelze zaúčtovat."));
        }

        // aktualniStav has already loaded these collections on this object, so this reload runs
        // only when they are still null.
        if (uhrazujiciDokl.getUhrazeneDoklFak() == null) {
            voBl.loadVazbyDokl(uhrazujiciDokl);
            voBl.loadSparovaneFakturyUhradou(uhrazujiciDokl);
        }

        // Připravím spárování kandidátů podle cílového stavu.
        Map<Integer, Action> sparovaniById = new HashMap<Integer, Action>();

        for (Map.Entry<Integer, Double> entry : cilovyStav.getUhrazeneFakCastky().entrySet()) {
            Integer id = entry.getKey();
            Double castka = entry.getValue();


            DoklFak uhrazovanaFak = kandidati.get(id);

            // načtu vazby faktury
            DoklFakBLImpl fakVoBl = (DoklFakBLImpl) voBl.getVoBL(DokladBLImpl.getFormIdForVO(uhrazovanaFak));
            fakVoBl.loadVazbyDokl(uhrazovanaFak);

            // Only the kept accounting invoice may post the remainder; every other target treats a
            // remainder as a partial payment or ignores it.
            ZbytekParovani zbytek = zbytekZauctovat && uhrazovanaFak == posledniUcetni
                    ? ZbytekParovani.castecnaUhradaNeboZauctovat
                    : ZbytekParovani.castecnaUhradaNeboIgnorovat;

            boolean jeDobropis = ParovaniUhradHelper.getJeDobropis(uhrazujiciDokl, uhrazovanaFak);
            ParovaniUhradParams params = new ParovaniUhradParams(new ParovaniUhradParams.ParDoklFak(uhrazovanaFak, jeDobropis), uhrazujiciDokl, WSMath.bd(castka), zbytek);
            // Actions are only built here and run later, inside the transaction.
            sparovaniById.put(id, new ParovaniUhradXmlHelper.Sparovani(voBl, params));
        }

        // Nakonec vyskládám jednotlivé akce

        List<Action> actions = new ArrayList<Action>();
        // Nejprve odpáruji vše, co je s úhradou spárováno
        actions.add(new ParovaniUhradXmlHelper.Odparovani(voBl, uhrazujiciDokl, null));

        // Pak znovu spáruji dříve uhrazené faktury, které nejsou mezi kandidáty
        Set<DoklFak> uhrazeneFak = uhrazujiciDokl.getUhrazeneDoklFak();
        for (DoklFak uhrazenaFak : uhrazeneFak) {
            ParovaniUhradHelper parovaniUhradHelper = new ParovaniUhradHelper(voBl);
            if (!kandidati.containsKey(uhrazenaFak.getId())) {
                DoklFakBLImpl fakVoBl = (DoklFakBLImpl) voBl.getVoBL(DokladBLImpl.getFormIdForVO(uhrazenaFak));
                fakVoBl.loadVazbyDokl(uhrazenaFak);

                boolean jeDobropis = ParovaniUhradHelper.getJeDobropis(uhrazujiciDokl, uhrazenaFak);
                // The already-paid amount is read now, before the unpair action runs, so these
                // invoices outside the page are restored to what they had.
                ParovaniUhradParams params = new ParovaniUhradParams(new ParovaniUhradParams.ParDoklFak(uhrazenaFak, jeDobropis), uhrazujiciDokl, WSMath.bd(parovaniUhradHelper.getJizUhrazeno(uhrazenaFak)), ZbytekParovani.castecnaUhradaNeboIgnorovat);
                actions.add(new ParovaniUhradXmlHelper.Sparovani(voBl, params));
            }
        }

        // A nakonec naparovani všem presne tak, jak je dal user do stavu
        for (WSIdable kandidat : pocatecniStav.getKandidatiNaUhradu().values()) {
            Action action = sparovaniById.get(kandidat.getId());
            if (action != null) {
                actions.add(action);
            }
        }

        // All actions run in list order inside one transactional process: unpair everything,
        // restore invoices outside the page, then pair the targets.
        new TransactionalProcess(voBl).process(new TxAction() {
            public void exec() throws WSBusinessException, TransactionalProcess.Rollback {
                for (Action action : actions) {
                    action.go();
                }
            }
        });
        return true;
    }
}
