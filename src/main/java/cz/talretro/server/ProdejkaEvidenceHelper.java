/*
 * Posts one day's sales receipts for one receipt document type. It resolves the date and type,
 * loads the receipts with their payment forms, and checks every other parameter, gathering all
 * errors into one WSMultiValidationException. Unless it is a dry run, it then delegates the
 * posting to ZauctovaniProdejekHelper and renders the created documents as a JSON or XML import
 * result. It also adds a payment-forms relation, so each receipt can be opened as a parent of
 * ProdejkaFormaUhradyEvidenceHelper.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportStats;
import cz.talretro.api.ProdejkaEvidence;
import cz.talretro.api.RelationsConstants;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.exportimport.XmlReadValue;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSMultiValidationException;
import cz.talretro.service.WSValidationException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.BspBLImpl;
import cz.talretro.service.dok.impl.DoklFakBLImpl;
import cz.talretro.service.dok.impl.DoklIntBLImpl;
import cz.talretro.service.dok.impl.FormaUhradyCisBLImpl;
import cz.talretro.service.dok.impl.RadaBLImpl;
import cz.talretro.service.dok.impl.TypDoklBLImpl;
import cz.talretro.service.dok.impl.ZauctovaniProdejekHelper;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.stapler.export.ImportResultWriter;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.vo.WSRelation;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.Doklad;
import cz.talretro.vo.dok.FormaUhrady;
import cz.talretro.vo.dok.FormaUhradyCis;
import cz.talretro.vo.dok.Rada;
import cz.talretro.vo.dok.TypDokl;
import cz.talretro.vo.w.Uzivatel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

public class ProdejkaEvidenceHelper extends FakturaEvidenceHelper implements ProdejkaEvidence {
    public ProdejkaEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType,
            String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
    }

    public String zauctovatProdejky(final boolean dryRun, final String datum, final String kasa,
            final String pokladna, final String typPokDokl, final String cisRada,
            final Map<String, String> formyUhradTypyPohledavek, final boolean nulovaPok,
            final RequestArgs args, final MediaType resultType) throws WSBusinessException {
        final RequestContext context = args.getRequestContext();
        final WSValueObjectBL voBL = getVoBL(context);
        // When parsing yields no date, the posting uses the current calendar date instead.
        Calendar datZauctovani = XmlReadValue.parseDate(datum, "datum");
        if (datZauctovani == null) {
            datZauctovani = WSCalendarUtil.getActualCalendar();
        }
        TypDoklBLImpl typProdBL = (TypDoklBLImpl) voBL.getVoBL(8015);
        // Unlike the later lookups, an unknown kasa fails at once with an exception rather than
        // being collected, because nothing else can be searched without the document type.
        TypDokl typProd = new FindObjectLikeImport<TypDokl>(typProdBL).throwExceptionIfNotFound().forString(kasa);

        DoklFakBLImpl fakBL = (DoklFakBLImpl) voBL.getVoBL(8013);
        ZauctovaniProdejekHelper helper = new ZauctovaniProdejekHelper(fakBL);
        // Existing postings for the same date and type are loaded before anything is created and
        // handed to zauctujProdejky further down.
        List<Doklad> oldZauc = helper.findZauctovaniProdejek(datZauctovani, typProd, false);

        List<DoklFak> prodejky = helper.findProdejky(datZauctovani, typProd);
        List<FormaUhrady> fus = helper.findFormyUhradyProProdejky(prodejky);
        Map<DoklFak, List<FormaUhrady>> prodejkySUhradama = helper.findProdejkySUhradama(prodejky, fus);
        // With no receipts that have payment forms, the call stops here with a message that
        // contains the date in short format.
        if (prodejkySUhradama.isEmpty()) {
            final String formatted = WSFormatUtil.formatToShortDate(datZauctovani);
            final String msg = fakBL.getMessage("zauctovaniProdejekNejsouProdejky",
                    "Pro zvolené datum %p nebyly nalezeny žádné prodejky.", formatted);
            throw new WSBusinessException(msg);
        }

        // Every later validation problem is added here instead of thrown, so one response reports
        // all bad parameters. The collection is thrown before any document is written.
        WSMultiValidationException multiEx = new WSMultiValidationException();
        Map<FormaUhradyCis, TypDokl> formyCisTypyPohledavek = new HashMap<>();

        FormaUhradyCisBLImpl formaCisBL = (FormaUhradyCisBLImpl) voBL.getVoBL(20033);
        TypDoklBLImpl typPhlBL = (TypDoklBLImpl) voBL.getVoBL(8101);

        // Each entry maps a payment-form code to a receivable document type. Each side that cannot
        // be found adds its own not-found error, and both sides report under the name
        // typPohledavky. Only pairs where both sides resolve go into formyCisTypyPohledavek.
        for (Map.Entry<String, String> formaUhradyTypPohledavky : formyUhradTypyPohledavek.entrySet()) {
            final String formaUhradyCisId = formaUhradyTypPohledavky.getKey();
            final FormaUhradyCis formaUhradyCis = new FindObjectLikeImport<FormaUhradyCis>(formaCisBL).forString(
                    formaUhradyCisId);
            if (formaUhradyCis == null) {
                addNotFoundException(multiEx, voBL, "typPohledavky", formaUhradyCisId);
            }

            String typPhlId = formaUhradyTypPohledavky.getValue();
            final TypDokl typPhl = new FindObjectLikeImport<TypDokl>(typPhlBL).forString(typPhlId);
            if (typPhl == null) {
                addNotFoundException(multiEx, voBL, "typPohledavky", typPhlId);
            }
            if ((formaUhradyCis != null) && (typPhl != null)) {
                formyCisTypyPohledavek.put(formaUhradyCis, typPhl);
            }
        }

        // Each payment form that the receipts use but that has no mapping above adds a
        // missing-parameter error. For a form with code K, the parameter is named
        // typPohledavky[code:K].
        Map<FormaUhradyCis, TypDokl> potrebneFormyUhrady = helper.findPotrebneFormyUhrady(prodejky, fus, typProd);
        if (!potrebneFormyUhrady.isEmpty()) {
            for (FormaUhradyCis formaUhrady : potrebneFormyUhrady.keySet()) {
                if (formyCisTypyPohledavek.containsKey(formaUhrady)) {
                    continue;
                }
                String paramName = "typPohledavky[code:" + formaUhrady.getKod() + "]";
                addMissingParamException(multiEx, voBL, paramName);
            }
        }

        BspBLImpl pokBL = (BspBLImpl) voBL.getVoBL(14020);
        final Bsp bspPok = new FindObjectLikeImport<Bsp>(pokBL).forString(pokladna);

        TypDoklBLImpl typPokBL = (TypDoklBLImpl) voBL.getVoBL(14001);
        final TypDokl typPok = new FindObjectLikeImport<TypDokl>(typPokBL).forString(typPokDokl);
        // An unknown or absent cash desk or cash document type counts as an error only when
        // nulovaPok is set or the helper reports that the payments need a cash desk. Otherwise the
        // null values go on to the posting unchecked.
        if (((bspPok == null) || (typPok == null)) && (nulovaPok || helper.isRequirePokladna(fus, prodejkySUhradama))) {
            if (bspPok == null) {
                addParamException("pokladna", pokladna, multiEx, voBL);
            }
            if (typPok == null) {
                addParamException("typPokDokl", typPokDokl, multiEx, voBL);
            }
        }

        final Map<DoklFak, Double> castkyHotTuz = new HashMap<>();
        final Map<FormaUhradyCis, Map<DoklFak, Double>> castkyPhl = new HashMap<>();

        // Both maps are filled by the helper as output arguments: castkyHotTuz per receipt, and
        // castkyPhl per payment form and then per receipt.
        helper.calculateCastky(prodejkySUhradama, castkyHotTuz, castkyPhl);

        Rada rada = null;
        // A document series is looked for only when the helper says the amounts need one. An
        // explicit cisRada is tried first, then the user's preferred income series for the chosen
        // cash desk and type. If neither is found, the error says the parameter is missing when
        // cisRada was null, or not found otherwise.
        final boolean radaRequired = helper.isRequireRada(castkyHotTuz, nulovaPok);
        if (radaRequired) {
            if (cisRada != null) {
                RadaBLImpl radaBL = (RadaBLImpl) voBL.getVoBL(14006);
                rada = new FindObjectLikeImport<Rada>(radaBL).forString(cisRada);
            }
            if (rada == null) {
                DoklIntBLImpl intBL = (DoklIntBLImpl) voBL.getVoBL(14002);
                Uzivatel uzivatel = intBL.getUctoProject().getUzivatel();
                rada = intBL.getPreferredRadu(bspPok, typPok, "typPohybu.prijem", uzivatel);
            }
            if (rada == null) {
                addParamException("cisRada", cisRada, multiEx, voBL);
            }
        }

        if (!multiEx.getExceptions().isEmpty()) {
            throw multiEx;
        }
        // A dry run returns null only after every check has passed, so callers can validate
        // parameters without writing anything.
        if (dryRun) {
            return null;
        }

        // The result maps each created document to the numeric id used to reach its own business
        // layer, which builds the detail URL below.
        final Map<Doklad, Integer> doklsFormIds = helper.zauctujProdejky(castkyHotTuz, castkyPhl, datZauctovani,
                typProd, bspPok, typPok, oldZauc, rada, formyCisTypyPohledavek, nulovaPok);

        ImportStats stats = new ImportStats();
        final List<ImportResult> results = new ArrayList<>();
        for (Map.Entry<Doklad, Integer> doklFormId : doklsFormIds.entrySet()) {
            final Doklad dokl = doklFormId.getKey();
            // Null documents are skipped, so they appear neither in the statistics nor in the
            // results list.
            if (dokl != null) {
                stats.incCreated(dokl);
                final WSBaseService service = voBL.getVoBL(doklFormId.getValue()).getBaseService();
                final DefaultXmlUrlResolver urlRes = new DefaultXmlUrlResolver(service, context, args.getUrlSuffix());
                ImportResult result = new ImportResult();
                result.setId(dokl.getId());
                result.setRef(urlRes.getDetailUrl(doklFormId.getValue(), dokl));
                results.add(result);
            }
        }

        // Any failure while writing the result is rethrown as a business exception that keeps the
        // original message and cause.
        try {
            return ImportResultWriter.createJsonOrXmlResult(true, results, stats, resultType, null, args);
        } catch (Exception e) {
            throw new WSBusinessException(e.getMessage(), e);
        }
    }

    /**
     * A null value becomes a missing-parameter error; a given value that did not resolve becomes a
     * not-found error naming both parameter and value.
     */
    private static void addParamException(final String paramName, String paramValue,
            final WSMultiValidationException multiEx, final WSValueObjectBL voBL) {
        if (paramValue == null) {
            addMissingParamException(multiEx, voBL, paramName);
        } else {
            addNotFoundException(multiEx, voBL, paramName, paramValue);
        }
    }

    private static void addNotFoundException(final WSMultiValidationException multiEx, final WSValueObjectBL voBL,
            final String paramName, String paramValue) {
        final String msg = voBL.getMessage("objectNotFound", "Objekt [%p; %p] nenalezen.", paramName, paramValue);
        multiEx.addException(new WSValidationException(paramName, msg));
    }

    private static void addMissingParamException(final WSMultiValidationException multiEx, final WSValueObjectBL voBL,
            final String paramName) {
        final String msg = voBL.getMessage("missing_param_exception", "K provedení operace je vyžadován parametr '%p'",
                paramName);
        multiEx.addException(new WSValidationException(paramName, msg));
    }

    /**
     * The payment-forms relation is added on top of the inherited ones. Its factory casts the
     * parent to DoklFak only when it is invoked, not when the relation is registered.
     */
    @Override
    protected Map<WSRelation, EvidenceFactory> getExtraRelations(RequestArgs requestArgs, WSValueObjectBL voBL,
            WSValueObject parent) {
        final Map<WSRelation, EvidenceFactory> relations = super.getExtraRelations(requestArgs, voBL, parent);
        relations.put(new WSRelation(20036, RelationsConstants.FORMA_UHRADY, ""), () -> {
            return new ProdejkaFormaUhradyEvidenceHelper(companyContext, (DoklFak) parent, voBL);
        });
        return relations;
    }
}
