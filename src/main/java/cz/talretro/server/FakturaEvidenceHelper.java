/*
 * Provides the invoice-specific operations of the document web service on top of
 * DokladEvidenceHelper: cash payment of an invoice, linking advance tax documents (ZDD) to bank or
 * cash payments, deducting advances or ZDD from an invoice, and extra list relations. Each public
 * operation gets the request's business-logic object through getVoBL, casts the incoming WSIdable
 * to DoklFak and hands the work to BL classes and helpers. The lze* checks return a localized
 * message when the action is blocked and null when it is allowed. hotovostniUhrada runs lzeUhradit
 * itself, and vytvorOdpocetZalohyOrZdd calls getOdpocetCastky to learn the limits it validates
 * against. WSDaoException from the data layer is turned into WSBusinessException with a localized
 * text.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.FakturaEvidence;
import cz.talretro.api.ListParameters;
import cz.talretro.api.RelationsConstants;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.config.WSDbSettingHelper;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.net.server.services.data.OdpocetArrayConstants;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSUserErrorException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.OdpocetZalohArrayConstants;
import cz.talretro.service.dok.impl.BspBLImpl;
import cz.talretro.service.dok.impl.DoklFakBLImpl;
import cz.talretro.service.dok.impl.DoklIntBLImpl;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.dok.impl.TypDoklBLImpl;
import cz.talretro.service.dok.impl.VazbaDoklBLImpl;
import cz.talretro.service.dok.impl.parovani.ParovaniUhradHelper;
import cz.talretro.service.dok.impl.parovani.PolozkaOdpoctu;
import cz.talretro.service.dok.impl.uhrada.HotovostniUhradaHelper;
import cz.talretro.service.importer.actions.HotovostniUhradaXmlHelper;
import cz.talretro.service.importer.actions.ZddXMLHelper;
import cz.talretro.service.util.DphCalculatorUtil;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WSRelation;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.dok.HotovostniUhrada;
import cz.talretro.vo.dok.PolFak;
import cz.talretro.vo.dok.Rada;
import cz.talretro.vo.dok.TypDokl;
import cz.talretro.vo.dok.VazbaDokl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declares no instance fields of its own, so each call works only from its arguments and the
 * request context. The companyContext and evidenceType used in getExtraRelations come from the
 * superclass.
 */
public class FakturaEvidenceHelper extends DokladEvidenceHelper implements FakturaEvidence, OdpocetArrayConstants, OdpocetZalohArrayConstants {

    private static final Logger LOG = LoggerFactory.getLogger(FakturaEvidenceHelper.class);

    public static final String ISDOC_ODPOCET_ZALOH_PARAM = "odpocetZaloh";
    public static final String ISDOC_CHECK_DUPLICATE_PARAM = "checkDuplicate";

    /**
     * Nejvyssi pocet faktur, pro ktere lze ve vypisu vyzadat relaci stav-e-fakturace.
     */
    public static final int MAX_LIMIT_STAV_E_FAKTURACE = 50;

    /**
     * All four arguments go unchanged to DokladEvidenceHelper, which holds them for the inherited
     * methods.
     */
    public FakturaEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
    }

    /**
     * Returns null when the invoice may be paid in cash, otherwise the message of the first
     * failing check. The order is: already paid, storno, then a document type on the list of types
     * that are not paid this way. An invoice that is both paid and storno therefore reports
     * "already paid".
     */
    public String lzeUhradit(WSIdable fakturaIdable, RequestArgs requestArgs) {
        WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
        DoklFak faktura = (DoklFak) fakturaIdable;

        // Faktura již uhrazena
        if ("stavUhr.uhrazeno".equals(faktura.getStavUhrK())) {
            return voBl.getMessage("doklFakFakturaUhrazena", "Faktura je již uhrazena.");
        }

        // Faktura je storno
        if (faktura.isStorno()) {
            return voBl.getMessage("dokladNelzeEditStorno", "Nelze změnit doklad, protože byl stornován.");
        }

        // Nespravny typ dokladu
        for (String typDoklK : ParovaniUhradHelper.getTypyNeuhrazovanychDokladu()) {
            // A null entry in the list, or an invoice without a document type, never matches, so
            // such an invoice passes this check.
            if (typDoklK != null && faktura.getTypDokl() != null && typDoklK.equals(faktura.getTypDokl().getTypDoklK())) {
                return voBl.getMessage("doklFakFakturaNeuhrazenaSpatnyTyp", "Tento typ faktury není možné hotovostně uhradit");
            }
        }

        return null;
    }

    /**
     * Vybere pokladny pro hotovostni uhradu v mene faktury nebo bez meny
     *
     * @return kolekce BSP
     * @throws WSBusinessException
     */
    public List<? extends WSIdable> pokladnyProHotovostniUhradu(WSIdable faktura, RequestArgs requestArgs) throws WSBusinessException {
        // The caller must pass a DoklFak, because the cast fails for any other WSIdable.
        DoklFak uhrazovanaDoklFak = (DoklFak) faktura;

        WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
        // The BL registered under form id 14020 must be a BspBLImpl, or this cast throws
        // ClassCastException.
        BspBLImpl bspBl = (BspBLImpl) voBl.getVoBL(14020);

        try {
            WSFilters.WSFilter filter = null;
            // With a currency on the invoice, cash desks in that currency or without one are
            // offered. For example, an invoice in EUR lists EUR desks plus currency-less desks.
            // Without a currency, only currency-less desks are offered.
            if (uhrazovanaDoklFak.getMena() != null) {
                filter = WSFilters.or(WSFilters.eq("mena", uhrazovanaDoklFak.getMena()), WSFilters.isNull("mena"));
            } else {
                // With a single operand, this or-filter matches exactly the desks whose currency
                // is null.
                filter = WSFilters.or(WSFilters.isNull("mena"));
            }
            return bspBl.readTO(filter);
        } catch (WSDaoException e) {
            throw new WSBusinessException(voBl.getMessage("hotovUhrCastkaNepodariloSeNacistBsp", "Nepodařilo se načíst pokladny."));
        }
    }

    /**
     * Vychozi pokladna pro hotovostni uhradu podle nastaveni
     *
     * @return BSP
     * @throws WSBusinessException
     */
    public WSIdable vychoziPokladnaProHotovostniUhradu(RequestArgs requestArgs) throws WSBusinessException {
        WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
        BspBLImpl bspBl = (BspBLImpl) voBl.getVoBL(14020);

        try {
            // The default desk id is read from the project's database setting
            // "hotovostniUhradaBsp". When that setting is absent, null is returned, meaning no
            // default desk.
            WSDbSettingHelper settingsHelper = new WSDbSettingHelper(voBl.getProject());
            Integer bspId = settingsHelper.getValueInteger("hotovostniUhradaBsp");
            if (bspId == null) {
                return null;
            }
            return bspBl.findByPk(bspId);
        } catch (WSDaoException e) {
            throw new WSBusinessException(voBl.getMessage("hotovUhrCastkaNepodariloSeNacistBsp", "Nepodařilo se načíst pokladny."));
        }
    }


    public List<? extends WSIdable> typyDokladuProHotovostniUhradu(WSIdable faktura, RequestArgs requestArgs) throws WSBusinessException {
        DoklFak uhrazovanaDoklFak = (DoklFak) faktura;

        WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
        // A new HotovostniUhradaHelper is built on each call around the request BL, which must be
        // a DoklFakBLImpl.
        HotovostniUhradaHelper uhradaHelper = new HotovostniUhradaHelper((DoklFakBLImpl) voBl);
        return uhradaHelper.typyDokladuProHotovostniUhradu(uhrazovanaDoklFak);
    }

    public WSIdable vychoziTypDokladuProHotovostniUhradu(RequestArgs requestArgs) throws WSBusinessException {
        WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
        // Same delegation as in typyDokladuProHotovostniUhradu, but this one needs no invoice.
        HotovostniUhradaHelper uhradaHelper = new HotovostniUhradaHelper((DoklFakBLImpl) voBl);
        return uhradaHelper.vychoziTypDokladuProHotovostniUhradu();
    }

    public double zbyvaUhradit(WSIdable faktura, RequestArgs requestArgs) {
        DoklFak uhrazovanaDoklFak = (DoklFak) faktura;

        WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
        HotovostniUhradaHelper uhradaHelper = new HotovostniUhradaHelper((DoklFakBLImpl) voBl);
        // The remaining amount is computed entirely by HotovostniUhradaHelper from the invoice it
        // is given.
        return uhradaHelper.getZbyvaUhraditUhradou(uhrazovanaDoklFak);
    }

    public int hotovostniUhrada(WSIdable fakturaIdable, int pokladnaId, int typPokladnihoPohybuId, double castka, boolean kurzKDatuUhrady, double kurzKoef, double kurzMnozstvi, Calendar datumUhrady, RequestArgs requestArgs) throws WSBusinessException {
        // A blocked invoice makes the check message the text of the thrown exception, so nothing
        // is read or created for it.
        String nelzeUhradit = lzeUhradit(fakturaIdable, requestArgs);
        if (nelzeUhradit != null) {
            throw new WSBusinessException(nelzeUhradit);
        }

        WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
        DoklFakBLImpl doklFakBl = (DoklFakBLImpl) voBl;
        BspBLImpl bspBl = (BspBLImpl) voBl.getVoBL(14020);
        // The document type for the cash movement is loaded through the BL under form id 14001,
        // and the cash desk through the one under 14020.
        TypDoklBLImpl typDoklBl = (TypDoklBLImpl) voBl.getVoBL(14001);
        DoklFak faktura = (DoklFak) fakturaIdable;
        Bsp pokladna = (Bsp) bspBl.findByPk(pokladnaId);
        TypDokl typPokladnihoPohybu = (TypDokl) typDoklBl.findByPk(typPokladnihoPohybuId);

        Rada rada = null;
        // The series depends on the invoice's movement direction. For typPohybu.vydej, the
        // movement type's issue series is used, or the desk's issue series when it has none.
        // typPohybu.prijem uses the receipt series the same way.
        if ("typPohybu.vydej".equals(faktura.getTypPohybuK())) {
            rada = typPokladnihoPohybu.getRadaVydej();
            if (rada == null) {
                rada = pokladna.getRadaVydej();
            }
        } else if ("typPohybu.prijem".equals(faktura.getTypPohybuK())) {
            rada = typPokladnihoPohybu.getRadaPrijem();
            if (rada == null) {
                rada = pokladna.getRadaPrijem();
            }
        }

        // Any other direction, or neither source having a series, leaves rada null and ends the
        // operation here.
        if (rada == null) {
            throw new WSBusinessException(getVoBL(requestArgs.getRequestContext()).getMessage("chybiRada", "Není zadána dokladová řada"));
        }

        // The payment is built by the XML import helper from the chosen desk, movement type,
        // series, amount, date and exchange-rate inputs.
        HotovostniUhrada uhrada = HotovostniUhradaXmlHelper.createHotovostniUhrada(doklFakBl, null, null, faktura, pokladna, typPokladnihoPohybu, rada, castka, datumUhrady, kurzKDatuUhrady, kurzKoef, kurzMnozstvi, false);

        // The int returned to the caller is whatever goAndReturnUhrazujiciDokladId yields for the
        // created payment.
        return uhrada.goAndReturnUhrazujiciDokladId();
    }

    public String lzeVytvoritVazbuZDD(WSIdable fakturaIdable, RequestContext requestContext) {
        // Both public checks share lzeVazbuZDD; only the flag differs, true for creating a link
        // and false for removing one.
        return lzeVazbuZDD(fakturaIdable, requestContext, true);
    }

    public String lzeZrusitVazbuZDD(WSIdable fakturaIdable, RequestContext requestContext) {
        return lzeVazbuZDD(fakturaIdable, requestContext, false);
    }

    /**
     * Applies only to documents whose type code is typDokladu.zdd; any other type, or a missing
     * type, gets the "not a ZDD" message. A ZDD may get a new link only if it has no
     * typVazbyDokl.vazbaZDD link, and may lose one only if it has one. Null means the action is
     * allowed.
     */
    private String lzeVazbuZDD(WSIdable fakturaIdable, RequestContext requestContext, boolean vytvorit) {
        DoklFak doklFak = (DoklFak) fakturaIdable;
        DoklFakBLImpl doklFakBL = (DoklFakBLImpl) getVoBL(requestContext);

        // je zalohovy daňový doklad?
        if (doklFak.getTypDokl() != null && "typDokladu.zdd".equals(doklFak.getTypDokl().getTypDoklK())) {
            // The link BL is taken from form id 30003 through the invoice BL.
            VazbaDoklBLImpl vazbaBL = (VazbaDoklBLImpl) doklFakBL.getVoBL(30003);
            try {
                // existuje vazba
                boolean hasVazbu = vazbaBL.existVazba(doklFak, false, "typVazbyDokl.vazbaZDD");
                if (!hasVazbu && !vytvorit) {
                    return doklFakBL.getMessage("zalohyZddNemaVazbu", "Vybraný zálohový daňový doklad nemá vazbu na úhradu.");
                }
                if (hasVazbu && vytvorit) {
                    return doklFakBL.getMessage("zalohyZddGenJizExistuje", "Pro vybraný doklad již existuje ZDD.");
                }
            } catch (WSBusinessException ex) {
                return doklFakBL.getMessage("zalohyChybaHledaniVazby", "Chyba při vyhledání vazby.");
            }

        } else {
            return doklFakBL.getMessage("zalohyDokladNeniZdd", "Vybraný doklad není zálohový daňový doklad.");
        }
        return null;
    }

    /**
     * Maps reqModul to a module code and form id: "pokladna" gives POK and 14002, "banka" gives
     * BAN and 13002. Any other value, including null, throws the unchecked IllegalStateException
     * with an unlocalized text.
     */
    public Set<WSIdable> findZddReadyZalohy(WSIdable fakturaIdable, String reqModul /*pokladna/banka*/, RequestContext requestContext) throws WSBusinessException {
        String modul;
        int formId;
        if ("pokladna".equals(reqModul)) {
            modul = "POK";
            formId = 14002;
        } else if ("banka".equals(reqModul)) {
            modul = "BAN";
            formId = 13002;
        } else {
            throw new IllegalStateException("Ocekavam modul pokladna nebo banka. Mam:" + reqModul);
        }

        Set<WSIdable> result = new HashSet<WSIdable>();
        DoklFakBLImpl doklFakBL = (DoklFakBLImpl) getVoBL(requestContext);
        try {
            // The invoice is reloaded by id, so the stored state is used rather than the passed
            // object.
            DoklFak faktura = (DoklFak) doklFakBL.findByPk(fakturaIdable.getId());
            Map<DoklInt, Map<VazbaDokl, DoklFak>> uhrady = doklFakBL.getParovaniZaloh().findZddReadyZalohyProDoklad(faktura, modul, formId);
            // Both a null map and an empty map count as "nothing found" and raise a business error
            // instead of returning an empty set.
            if (uhrady == null || uhrady.isEmpty()) {
                String errMsg = doklFakBL.getMessage("zalohyZddNenalezUhrada", "Nebyly nalezeny žádné vhodné doklady pro párování zálohového daňového dokladu.");
                throw new WSBusinessException(errMsg);
            }
            // Only the payments (the map's keys) are returned; the link-to-document maps under
            // them are dropped, and HashSet keeps no order.
            for (DoklInt doklInt : uhrady.keySet()) {
                result.add(doklInt);
            }
            return result;
        } catch (WSDaoException exc) {
            String errMsg = doklFakBL.getMessage("zalohyChybaHledaniUhrad", "Při vyhledávání vhodných úhrad došlo k chybě.");
            throw new WSBusinessException(errMsg, exc);
        }
    }

    public Map<String, WSIdable> vytvorVazbuZDD(WSIdable fakturaIdable, String doklIntIdStr, RequestContext requestContext) throws WSBusinessException {
        DoklFakBLImpl doklFakBL = (DoklFakBLImpl) getVoBL(requestContext);
        DoklFak doklFak = (DoklFak) doklFakBL.findByPk(fakturaIdable.getId());

        DoklInt uhrada = null;
        // Links may be created only while the invoice has no payments; this check uses the object
        // passed in rather than the reloaded doklFak.
        if (!doklFakBL.isDokladBezUhrad((DoklFak) fakturaIdable)) {
            String errMsg = doklFakBL.getMessage("zalohyNelzeVytvoritNeboSmazatVazbuZDDSuhradou",
                "Nelze vytvořit nebo smazat vazbu ZDD pokud k dokladu již existuje úhrada.\nNejprve zrušte vazbu úhrady.");
            throw new WSBusinessException(errMsg);
        } else {
            // If parsing fails, doklIntId stays -1 and uhrada stays null, so the not-found error
            // below fires with the raw string in its text.
            int doklIntId = -1;
            try {
                doklIntId = Integer.parseInt(doklIntIdStr);
                // Payments are loaded through the BL under form id 30053.
                DoklIntBLImpl doklIntBL = (DoklIntBLImpl) doklFakBL.getVoBL(30053);
                uhrada = (DoklInt) doklIntBL.findByPk(doklIntId);
            } catch (NumberFormatException exc) {
                LOG.error("As internal invoice id expecting number, but get:" + doklIntIdStr);
            }
            if (uhrada == null) {
                throw new WSBusinessException(doklFakBL.getMessage("zalohyPlatbaNenalezena", "Bankovní/pokladní doklad identifikovaný pomocí %s nebyl v datovém zdroji nalezen.", doklIntIdStr));
            }
            // The search is narrowed to the one chosen payment, using that payment's own module
            // and form id. Only a null result is treated as "nothing found".
            final Map<VazbaDokl, DoklFak> uhrady = doklFakBL.getParovaniZaloh().findZddReadyZalohyProDokladPodleUhradaId(doklFak, uhrada.getModul(), DokladBLImpl.getFormIdForVO(uhrada), doklIntId);
            if (uhrady == null) {
                String errMsg = doklFakBL.getMessage("zalohyZddNenalezUhrada", "Nebyly nalezeny žádné vhodné doklady pro párování zálohového daňového dokladu.");
                throw new WSBusinessException(errMsg);
            }
            // uhrada is assigned more than once, so it is not effectively final and the lambda
            // needs this final copy.
            final DoklInt finalUhrada = uhrada;
            // The lambda creates the link through ZddXMLHelper with the amount it is handed, then
            // reads the new vazbaZDD link back. It returns a one-entry map keyed by both codes,
            // for example "ZDD-5 <-> BAN-17".
            return doklFakBL.vytvorVazbuZDD(doklFak, finalUhrada, uhrady, (suma, castkaF) -> {
                ZddXMLHelper.vytvorVazbuZDD(doklFakBL, doklFak, finalUhrada, castkaF);
                VazbaDokl vazbaZDD = doklFakBL.getVazbyDoklBL().findVazbu(doklFak, finalUhrada, "typVazbyDokl.vazbaZDD");
                return Collections.singletonMap(doklFak.getKod() + " <-> " + finalUhrada.getKod(), vazbaZDD);
            });
        }
    }

    public String zrusVazbuZDD(WSIdable fakturaIdable, RequestContext requestContext) throws WSBusinessException {
        DoklFak doklFak = (DoklFak) fakturaIdable;
        DoklFakBLImpl doklFakBL = (DoklFakBLImpl) getVoBL(requestContext);
        // No lzeZrusitVazbuZDD check is run here; ZddXMLHelper does the removal, and on return a
        // fixed confirmation text is given.
        ZddXMLHelper.zrusVazbuZDD(doklFakBL, doklFak);
        return doklFakBL.getMessage("zalohyZddVazbaOdstanena", "Vazba byla odstraněna.");
    }

    public String lzeOdpocistZalohuOrZdd(WSIdable fakturaIdable, RequestContext requestContext) throws WSBusinessException {
        DoklFak faktura = (DoklFak) fakturaIdable;
        DoklFakBLImpl doklFakBL = (DoklFakBLImpl) getVoBL(requestContext);

        // The checks run in this order: company filled in, then type, items and payments, then
        // EET. Null means a deduction may be made.
        if (faktura.getFirma() == null) {
            return doklFakBL.getMessage("zalohyNutnoFirma", "Doklad musí mít nejpre vyplněnou firmu.");
        }
        // The document must have a type; a null type throws NullPointerException here.
        String typDoklK = faktura.getTypDokl().getTypDoklK();
        // Advance invoices, proformas and ZDD are excluded as targets, because they are themselves
        // the documents being deducted.
        boolean bTypDoklOk = !"typDokladu.zalohFaktura".equals(typDoklK) && !"typDokladu.proforma".equals(typDoklK) && !"typDokladu.zdd".equals(typDoklK);
        if (faktura.isBezPolozek() || !doklFakBL.isDokladBezUhrad(faktura) || !bTypDoklOk) {
            return doklFakBL.getMessage("zalohyNelzeOdpocistZalohuNeboZdd", "Nelze odpočíst zálohu z bezpoložkového dokladu, z již uhrazeného dokladu nebo pokud má typ proforma, zdd či je zálohovou fakturou.");
        }
        if (faktura.isDokladOdeslanEet()) {
            return doklFakBL.getMessage("dokladNelzeEditEet", "Nelze změnit doklad, protože byl již odeslán do EET.");
        }
        return null;
    }

    public List<WSIdable> findDokladyVhodneProOdpocetZalohyOrZdd(WSIdable fakturaIdable, RequestContext requestContext) throws WSBusinessException {
        DoklFak faktura = (DoklFak) fakturaIdable;
        DoklFakBLImpl doklFakBL = (DoklFakBLImpl) getVoBL(requestContext);
        try {
            // Both flags are passed as true; the BL decides which company and currency the
            // candidates must share.
            List<DoklFak> doklady = doklFakBL.listDokladyVhodneProOdpocetZalohyOrZdd(faktura, true, true);
            // An empty result is turned into an error, so callers never receive an empty list.
            if (doklady.isEmpty()) {
                throw new WSBusinessException(doklFakBL.getMessage("zalohyProOdpocetNotFound", "Nebyli nalezeny žádné vhodné doklady pro zvolenou firmu a měnu."));
            }
            // Copied into a new list only to widen the element type from DoklFak to WSIdable.
            return new ArrayList<WSIdable>(doklady);
        } catch (WSDaoException exc) {
            throw new WSBusinessException(doklFakBL.getMessage("zalohyProOdpocetChybaCteni", "Nepodařilo se načíst vhodné doklady z databáze."), exc);
        }
    }

    /**
     * Vrati castky, ktere lze jeste odpocist ze zalohy nebo ZDD.
     * Pro neucetni zalohovou fakturu vrati jedinou castku (zbyva uhradit po odpoctech).
     * Jinak vrati 13 hodnot po sazbach DPH: osvobozeno, zaklad/dph/celkem pro snizenou,
     * zakladni a druhou snizenou sazbu a procenta sazeb.
     */
    public double[] getOdpocetCastky(WSIdable fakturaIdable, String doklFakId, RequestContext requestContext) throws WSBusinessException {
        DoklFak faktura = (DoklFak) fakturaIdable;
        DoklFakBLImpl doklFakBL = (DoklFakBLImpl) getVoBL(requestContext);
        // The advance or ZDD is read through the BL under form id 30054, the same BL
        // vytvorOdpocetZalohyOrZdd uses to find it without a module limit.
        DoklFakBLImpl doklFakModulFreeBL = (DoklFakBLImpl) doklFakBL.getVoBL(30054);
        try {
            // A non-numeric doklFakId throws NumberFormatException, which is not caught here.
            DoklFak zalohaOrZdd = (DoklFak) doklFakModulFreeBL.findByPk(Integer.parseInt(doklFakId));
            TypDokl typDokl = zalohaOrZdd.getTypDokl();

            // Only a non-accounting advance invoice takes this branch and yields a single amount;
            // ZDD and accounting advances take the per-rate branch.
            if ("typDokladu.zalohFaktura".equals(typDokl.getTypDoklK()) && !typDokl.isUcetni()) {
                // zjistim, zda nekdo uz nerozpoctal castky z teto zalohove faktury
                // kvuli dph jen jednoduchou sumu
                List<PolFak> odpPol = doklFakBL.getParovaniZaloh().findOdpoctyZalohy(zalohaOrZdd, "typVazbyDokl.odpocetZALOHY");
                double sumaPol = 0.0;
                // Foreign currency applies only when the document has a currency the project
                // treats as foreign; then the currency totals are used instead of the
                // home-currency ones.
                boolean bCizi = zalohaOrZdd.getMena() == null ? false : doklFakBL.getProject().isCiziMena(zalohaOrZdd.getMena().getKod());
                for (PolFak polFak : odpPol) {
                    sumaPol += bCizi ? polFak.getSumCelkemMen() : polFak.getSumCelkem();
                }
                // The paid amount (total less the amount left to pay) plus the deduction items
                // already created, whose totals are negative: paid 1000 with -300 gives 700.
                double castka = (bCizi ? zalohaOrZdd.getSumCelkemMen() - zalohaOrZdd.getJuhSumMen()
                        : zalohaOrZdd.getSumCelkem() - zalohaOrZdd.getJuhSum()) + sumaPol;
                return new double[]{castka};
            } else {
                // zjistim, zda nekdo uz nerozpoctal castky z tohoto zalohoveho dokladu
                // zjistim sumu DPH
                List<PolFak> odpPol = doklFakBL.getParovaniZaloh().findOdpoctyZalohy(zalohaOrZdd, "typVazbyDokl.odpocetZDD");
                boolean bCizi = zalohaOrZdd.getMena() == null ? false : doklFakBL.getProject().isCiziMena(zalohaOrZdd.getMena().getKod());
                // pozor na kurzy pri odpoctu v cizi mene, vzdy se pouzije kurz aktualniho dokladu
                // vytvorim si MultiDphCalc, do ktereho sumuju castky podle sazeb DPH
                DphCalculatorUtil dphUtil = doklFakBL.createDphCalculator(zalohaOrZdd);
                dphUtil.setKurz(faktura.getKurzZaJednotku());
                DphCalculatorUtil.MultiDphCalculator dphCalc = bCizi ? dphUtil.getMultiDphCalcProCiziMenu() : dphUtil.getMultiDphCalcProZaklMenu();
                // Each earlier deduction item's total is added onto the calculator's total for its
                // VAT rate. Items with any other rate type are skipped.
                for (PolFak polFak : odpPol) {
                    double castkaPol = bCizi ? polFak.getSumCelkemMen() : polFak.getSumCelkem();
                    if ("typSzbDph.dphZakl".equals(polFak.getTypSzbDphK())) {
                        dphCalc.setCelkZakl(dphCalc.getCelkZakl() + castkaPol, true);
                    } else if ("typSzbDph.dphSniz".equals(polFak.getTypSzbDphK())) {
                        dphCalc.setCelkSniz(dphCalc.getCelkSniz() + castkaPol, true);
                    } else if ("typSzbDph.dphSniz2".equals(polFak.getTypSzbDphK())) {
                        dphCalc.setCelkSniz2(dphCalc.getCelkSniz2() + castkaPol, true);
                    } else if ("typSzbDph.dphOsv".equals(polFak.getTypSzbDphK())) {
                        dphCalc.setOsv(dphCalc.getOsv() + castkaPol);
                    }
                }
                // Index layout: 0 exempt; 1–3 reduced base, VAT and total; 4–6 standard; 7–9
                // second reduced; 10–12 the standard, reduced and second reduced rates as
                // percents, e.g. 0.21 becomes 21.0.
                return new double[]{
                        dphCalc.getOsv(), dphCalc.getZklSniz(), dphCalc.getDphSniz(), dphCalc.getCelkSniz(),
                        dphCalc.getZklZakl(), dphCalc.getDphZakl(), dphCalc.getCelkZakl(),
                        dphCalc.getZklSniz2(), dphCalc.getDphSniz2(), dphCalc.getCelkSniz2(),
                        dphCalc.getDphZaklProc() * 100.0, dphCalc.getDphSnizProc() * 100.0, dphCalc.getDphSniz2Proc() * 100.0
                };
            }
        } catch (WSDaoException exc) {
            throw new WSBusinessException(doklFakModulFreeBL.getMessage("zalohyProOdpocetChybaCteni", "Nepodařilo se načíst vhodné doklady z databáze."), exc);
        }
    }

    public void vytvorOdpocetZalohyOrZdd(WSIdable fakturaIdable, String doklFakId, Double castky[], RequestContext requestContext) throws WSBusinessException {
        // zalohu nebo ZDD hledam pres BL bez omezeni na modul
        DoklFakBLImpl doklFakBL = (DoklFakBLImpl) getVoBL(requestContext);
        DoklFakBLImpl doklFakModulFreeBL = (DoklFakBLImpl) doklFakBL.getVoBL(30054);

        DoklFak faktura = (DoklFak) fakturaIdable;
        // Same lookup as in getOdpocetCastky, but a DAO failure here is not wrapped, and a bad id
        // throws NumberFormatException.
        DoklFak zalohaOrZdd = (DoklFak) doklFakModulFreeBL.findByPk(Integer.parseInt(doklFakId));
        TypDokl typDokl = zalohaOrZdd.getTypDokl();
        List<PolozkaOdpoctu> polozky = new ArrayList<PolozkaOdpoctu>();

        if ("typDokladu.zalohFaktura".equals(typDokl.getTypDoklK()) && !typDokl.isUcetni()) {
            // The requested parts are summed into one amount. It must be above zero and at most
            // the remaining amount; with 700 left, a request of 800 is refused with 700 in the
            // message.
            double castkaD = doklFakBL.getParovaniZaloh().sumCastkaOdpocet(castky);
            double[] odpCastky = getOdpocetCastky(fakturaIdable, doklFakId, requestContext);
            double maxCastka = odpCastky[0];
            if (castkaD <= 0.0) {
                String msg = doklFakBL.getMessage("hotovUhrCastkaMala", "Zvolená částka musí být větší než 0.");
                throw new WSBusinessException(msg);
            }
            if (castkaD > maxCastka) {
                String msg = doklFakBL.getMessage("hotovUhrCastkaVelka", "Zvolená částka nesmí být větší než %p.", maxCastka);
                throw new WSBusinessException(msg);
            }
            PolozkaOdpoctu polozka = doklFakBL.getParovaniZaloh().createPolFakFromZaloha(faktura, zalohaOrZdd, castkaD);
            polozky.add(polozka);
        } else {
            // nejprve nastavi castky podle sazeb, a pak se z nich dopocita dph
            DphCalculatorUtil dphUtil = doklFakBL.createDphCalculator(zalohaOrZdd);
            dphUtil.setKurz(faktura.getKurzZaJednotku());
            boolean bCizi = zalohaOrZdd.getMena() == null ? false : doklFakBL.getProject().isCiziMena(zalohaOrZdd.getMena().getKod());
            DphCalculatorUtil.MultiDphCalculator dphCalc = bCizi ? dphUtil.getMultiDphCalcProCiziMenu() : dphUtil.getMultiDphCalcProZaklMenu();
            // Input layout differs from getOdpocetCastky's output: castky[0] standard total, [1]
            // reduced, [2] exempt, [3] second reduced. Each element is unboxed, so a null entry
            // throws NullPointerException.
            dphCalc.setOsv(castky[2]);
            dphCalc.setCelkSniz(castky[1], true);
            dphCalc.setCelkSniz2(castky[3], true);
            dphCalc.setCelkZakl(castky[0], true);

            // The remaining amounts are read after the requested totals are set, so both are
            // compared in the same currency before any rate is applied.
            double[] odpCastky = getOdpocetCastky(fakturaIdable, doklFakId, requestContext);
            // The request is refused only when all four totals are zero or less; one positive rate
            // is enough to continue.
            if (dphCalc.getOsv() <= 0.0 && dphCalc.getCelkSniz() <= 0.0 && dphCalc.getCelkSniz2() <= 0.0 && dphCalc.getCelkZakl() <= 0.0) {
                String msg = doklFakBL.getMessage("hotovUhrCastkaMala", "Zvolená částka musí být větší než 0.");
                throw new WSBusinessException(msg);
            }
            // Each requested total is checked against the matching remaining total at output
            // indices 0, 3, 9 and 6. The rate is passed only for the message, and exempt uses 0.0.
            testNesmiVetsi(doklFakBL, odpCastky[0], dphCalc.getOsv(), 0.0);
            testNesmiVetsi(doklFakBL, odpCastky[3], dphCalc.getCelkSniz(), dphCalc.getDphSnizProc() * 100.0);
            testNesmiVetsi(doklFakBL, odpCastky[9], dphCalc.getCelkSniz2(), dphCalc.getDphSniz2Proc() * 100.0);
            testNesmiVetsi(doklFakBL, odpCastky[6], dphCalc.getCelkZakl(), dphCalc.getDphZaklProc() * 100.0);
            // The current invoice's rate is applied only for foreign-currency documents, and only
            // after every limit check has passed.
            if (bCizi) {
                dphUtil.applyKurz();
            }

            List<PolozkaOdpoctu> pols = doklFakBL.getParovaniZaloh().createPolFakFromZdd(faktura, zalohaOrZdd, dphCalc);
            polozky.addAll(pols);
        }
        try {
            // The invoice and its deduction links are saved in one BL call with all prepared
            // items.
            doklFakBL.updateDokladAndCreateVazbyOdpocet(faktura, zalohaOrZdd, polozky.toArray(new PolozkaOdpoctu[polozky.size()]));
        } catch (WSDaoException ex) {
            String errMsg = doklFakBL.getMessage("zalohyProOdpocetChybaUlozeni", "Chyba při ukládání dokladu a vazeb.");
            throw new WSBusinessException(errMsg, ex);
        }
    }

    /**
     * Fails only when castka is strictly greater than the maximum: with a maximum of 500, 500.00
     * passes and 500.01 is refused.
     */
    private void testNesmiVetsi(WSValueObjectBL voBL, double maxCastka, double castka, double szbDph) throws WSBusinessException {
        if (maxCastka < castka) {
            String msg = voBL.getMessage("odpocetZddCastkyCastkaVelka", "Zvolená částka pro daň %p% nesmí být větší než %p.", szbDph, maxCastka);
            throw new WSBusinessException(msg);
        }
    }

    @Override
    protected void validateListRelations(Set<String> relations, long limit, long offset, ListParameters listParameters, WSValueObjectBL<?> voBL) throws WSBusinessException {
        // The superclass checks run first, so their errors take precedence over the e-invoicing
        // limit.
        super.validateListRelations(relations, limit, offset, listParameters, voBL);

        // Because of short-circuit evaluation, voBL is cast to DoklFakBLImpl only when the
        // relation was actually requested.
        boolean vyzadanStav = relations != null && relations.contains(RelationsConstants.STAV_E_FAKTURACE) && ((DoklFakBLImpl) voBL).isOdeslaniEFakturySupported();
        // A positive limit of at most 50 passes without counting rows. Only an unlimited or larger
        // limit costs a count query.
        if (vyzadanStav && (limit <= 0 || limit > MAX_LIMIT_STAV_E_FAKTURACE)) {
            // Rows left after the offset. For example, 120 rows with offset 100 leave 20; an
            // offset past the end gives a negative number, which passes.
            long zbyva = getRowCountInternal(voBL, listParameters.getNamedFilter()) - offset;
            // A limit of 0 or a negative limit means all remaining rows; a positive limit is
            // capped by the remaining count.
            long vrati = (limit <= 0) ? zbyva : Math.min(limit, zbyva);
            // With limit 0 and 70 rows remaining the request fails; with limit 100 and 40 rows
            // remaining it passes, since min(100, 40) is 40.
            if (vrati > MAX_LIMIT_STAV_E_FAKTURACE) {
                throw new WSUserErrorException(voBL.getMessage("eInvoicingStavLimit", "Relaci stav-e-fakturace lze ve výpisu vyžádat nejvýše pro %p faktur najednou. Zužte filtr nebo zadejte nižší limit.", MAX_LIMIT_STAV_E_FAKTURACE));
            }
        }
    }

    @Override
    protected Map<WSRelation, EvidenceFactory> getExtraRelations(RequestArgs requestArgs, WSValueObjectBL voBL, WSValueObject parent) {
        // The map from the superclass is extended in place, so it must be mutable.
        Map<WSRelation, EvidenceFactory> relations = super.getExtraRelations(requestArgs, voBL, parent);
        // Each value is a factory, so a helper is created only when its relation is used. The
        // parent is cast to DoklFak only at that moment.
        relations.put(new WSRelation(8019, "zalohy-k-odpoctu", ""),
                () -> new ZalohyKOdpoctuEvidenceHelper(companyContext, (DoklFak) parent, voBL, evidenceType));
        relations.put(new WSRelation(8020, "castky-k-odpoctu", ""),
                () -> new CastkyKOdpoctuEvidenceHelper(companyContext, (DoklFak) parent, voBL, evidenceType));

        //relace pro stav odeslani faktury (elektronické fakturace)
        if (((DoklFakBLImpl) voBL).isOdeslaniEFakturySupported()) {
            relations.put(new WSRelation(8023, RelationsConstants.STAV_E_FAKTURACE, ""),
                    () -> new EFakturaStavEvidenceHelper(companyContext, (DoklFak) parent, voBL, evidenceType));
        }

        return relations;
    }
}
