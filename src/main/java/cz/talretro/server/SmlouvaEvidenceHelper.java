/*
 * Adds the generovani-faktur action and valorizujSmlouvy on top of the generic evidence handling
 * in EvidenceHelper. Both generujFaktury entry points lead to doGenerujFaktury. It finds the
 * accounting period for the requested date and runs GeneraceSmluvHelper inside it, turning the
 * produced documents and errors into a GenerovaniFakturResult instead of throwing.
 * valorizujSmlouvy validates rok and procentoValorizace, optionally narrows the records with a WQL
 * filter and hands their ids to ValorizaceSmluvHelper. Most paths reach the business logic through
 * getSmlouvaBL, which unwraps a SmlouvaViewBLImpl so the same SmlouvaBLImpl is used whether the
 * evidence is backed by the view or by the plain BL.
 */
package cz.talretro.server;

import cz.talretro.WSApplicationException;
import cz.talretro.api.ActionDescriptor;
import cz.talretro.api.ActionDescriptorIsService;
import cz.talretro.api.ActionMakesSense;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SimpleValue;
import cz.talretro.api.SmlouvaEvidence;
import cz.talretro.api.actions.ValorizujSmlouvy;
import cz.talretro.config.WSBundle;
import cz.talretro.dao.WSDaoLocalizedException;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSLocalizedBL;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.SmlouvaBLImpl;
import cz.talretro.service.dok.impl.SmlouvaViewBLImpl;
import cz.talretro.service.dok.impl.smlouvy.GeneraceSmluvHelper;
import cz.talretro.service.dok.impl.smlouvy.ValorizaceSmluvHelper;
import cz.talretro.service.nast.impl.UcetniObdobiBLImpl;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSUtils;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.dok.Doklad;
import cz.talretro.vo.nast.UcetniObdobi;
import cz.talretro.wql.Wql;
import cz.talretro.wql.env.WqlEnvironment;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SmlouvaEvidenceHelper extends EvidenceHelper implements SmlouvaEvidence {
    public SmlouvaEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
    }

    @Override
    public Collection<ActionDescriptor> getActions(RequestArgs requestArgs, Object instance) throws WSBusinessException {
        // Keeps every action from the base class and appends the generovani-faktur one, so the
        // collection returned by super must accept additions.
        Collection<ActionDescriptor> actions = super.getActions(requestArgs, instance);
        final WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        actions.add(createGenerovaniFakturActionDesc(voBL.getBundle()));
        return actions;
    }

    private ActionDescriptor createGenerovaniFakturActionDesc(WSBundle bundle) {
        String actionName = bundle.getLabelTitle("vygenerovatFaktury");
        // The action is offered with or without a selected instance but not while editing, and is
        // routed to its own /generovani-faktur URL.
        return new ActionDescriptor("generovani-faktur", actionName, ActionMakesSense.WITH_OR_WITHOUT_INSTANCE_AND_NOT_IN_EDIT, true, ActionDescriptorIsService.NO).withOwnUrl("/generovani-faktur");
    }

    @Override
    public GenerovaniFakturResult generujFaktury(Long smlouvaId, LocalDate datumGenerovani, RequestArgs requestArgs) throws WSBusinessException {
        // The id is narrowed with Long.intValue, so smlouvaId must be non-null and an id beyond
        // the int range keeps only its low 32 bits.
        return doGenerujFaktury(Collections.singletonList(smlouvaId.intValue()), datumGenerovani, requestArgs);
    }

    @Override
    public GenerovaniFakturResult generujFakturyProVsechnySmlouvy(LocalDate datumGenerovani, RequestArgs requestArgs) throws WSBusinessException {
        // Passes null instead of an id list; doGenerujFaktury forwards it unchanged to
        // GeneraceSmluvHelper.generujFaktury, unlike the single-id path.
        return doGenerujFaktury(null, datumGenerovani, requestArgs);
    }

    private GenerovaniFakturResult doGenerujFaktury(List<Integer> smlouvyIds, LocalDate datumGenerovani, RequestArgs requestArgs) throws WSBusinessException {
        SmlouvaBLImpl voBL = getSmlouvaBL(requestArgs.getRequestContext());
        final Calendar datGener = WSCalendarUtil.toCalendar(datumGenerovani);
        // The period lookup uses the generation date converted to Calendar; the BL for form 1005
        // is cast to UcetniObdobiBLImpl for it.
        UcetniObdobi ucetniObdobi = ((UcetniObdobiBLImpl) voBL.getVoBL(1005)).findUcetniObdobiKDatu(datGener);
        // Without a period for the date nothing is generated, and the caller gets a
        // WSBusinessException carrying the date in short format.
        if (ucetniObdobi == null) {
            throw new WSBusinessException(voBL.getMessage("ucetniObdobiKDatuNotFound", "K datu %p neexistuje žádné účetní období", WSFormatUtil.formatToShortDate(datGener)));
        } else {
            // Generation runs through runActionInUcetniObdobi with the found period; the lambda
            // casts the BL it is given back to SmlouvaBLImpl and does the work with it, not with
            // voBL.
            return runActionInUcetniObdobi(ucetniObdobi, voBL, bl -> doGenerujFakturyInt(smlouvyIds, datGener, (SmlouvaBLImpl) bl));
        }
    }

    /**
     * Never lets WSApplicationException reach the caller: every outcome becomes a
     * GenerovaniFakturResult of documents, an optional summary message and an optional error list.
     */
    private GenerovaniFakturResult doGenerujFakturyInt(List<Integer> smlouvyIds, Calendar datGener, SmlouvaBLImpl bl) {
        GeneraceSmluvHelper helper = new GeneraceSmluvHelper(bl.getUctoProject(), "operaceZurnalSmlouvy.manualGenerace");
        WSBundle bundle = bl.getBundle();
        try {
            List<Doklad> vygenerovaneDoklady = helper.generujFaktury(datGener, smlouvyIds, bl.getFormId());
            List<String> errors = helper.getErrorList();
            // In the error case the count message is built only when some documents were produced.
            // For example, 3 documents and 1 error give those three documents, the count message
            // for 3 and that one error, while 0 documents and 2 errors give a null message.
            if (errors != null && !errors.isEmpty()) {
                String msg = null;
                if (vygenerovaneDoklady != null && !vygenerovaneDoklady.isEmpty()) {
                    msg = bundle.getLabelTitle("smlouvaGenerovaniFakturPocetVygenerovanych", "Počet úspěšně vygenerovaných faktur: %p", vygenerovaneDoklady.size());
                }

                return new GenerovaniFakturResult(vygenerovaneDoklady, msg, errors);
            } else if (vygenerovaneDoklady != null && !vygenerovaneDoklady.isEmpty()) {
                String msg = bundle.getLabelTitle("smlouvaGenerovaniFakturPocetVygenerovanych", "Počet úspěšně vygenerovaných faktur: %p", vygenerovaneDoklady.size());
                return new GenerovaniFakturResult(vygenerovaneDoklady, msg, null);
            } else {
                String msg = bundle.getLabelTitle("smlouvaGenerovaniFakturZadnaNova", "Nebyla vygenerována žádná nová faktura.");
                return new GenerovaniFakturResult(Collections.emptyList(), msg, null);
            }
        } catch (WSApplicationException e) {
            // A helper failure discards any partial output and reports only the exception message
            // as the single error.
            return new GenerovaniFakturResult(Collections.emptyList(), null, Collections.singletonList(e.getMessage()));
        }
    }

    @Override
    protected WSValueObjectBL getReportsVoBL(RequestContext requestContext) {
        // Reports run against the unwrapped SmlouvaBLImpl, even when the evidence BL is the view.
        return getSmlouvaBL(requestContext);
    }

    /**
     * A SmlouvaViewBLImpl yields its inner SmlouvaBLImpl; any other BL is cast directly, so a BL
     * of an unrelated type fails with ClassCastException.
     */
    private SmlouvaBLImpl getSmlouvaBL(RequestContext requestContext) {
        WSValueObjectBL voBL = getVoBL(requestContext);
        if (voBL instanceof SmlouvaViewBLImpl) {
            return ((SmlouvaViewBLImpl) voBL).getSmlouvaBL();
        } else {
            return (SmlouvaBLImpl) voBL;
        }
    }

    @Override
    public Map<String, Evidence> getRelations(RequestArgs requestArgs, WSValueObject parent, boolean addAliases) throws WSDaoLocalizedException {
        // Relations are resolved with the BL for form 4101, taken from the evidence BL rather than
        // through getSmlouvaBL.
        SmlouvaBLImpl smlouvaBL = (SmlouvaBLImpl) getVoBL(requestArgs.getRequestContext()).getVoBL(4101);
        Map<String, Evidence> em = super.getRelations(requestArgs, parent, addAliases, smlouvaBL);
        // Each sub-evidence is registered only when the project grants read privilege 4103. The
        // anonymous subclasses return the same name as their map key, so key and collection name
        // stay in step.
        if (baseService.getProject().hasReadPrivilege(4103)) {
            em.put("polozkySmlouvy", new PolSmlouvyEvidenceHelper(companyContext, 4103, parent) {
                @Override
                public String getSubEvidenceCollectionName() throws WSBusinessException {
                    return "polozkySmlouvy";
                }
            });
        }
        if (baseService.getProject().hasReadPrivilege(4103)) {
            em.put("polozkySmlouvyExt", new PolSmlouvyEvidenceHelper(companyContext, 4104, parent) {
                @Override
                public String getSubEvidenceCollectionName() throws WSBusinessException {
                    return "polozkySmlouvyExt";
                }
            });
        }
        return em;
    }

    @Override
    public int valorizujSmlouvy(ValorizujSmlouvy actionProps, RequestContext context) throws WSBusinessException {
        SmlouvaBLImpl smlouvaBL = getSmlouvaBL(context);
        Integer rok = actionProps.getRok();
        Double procentoValorizace = actionProps.getProcentoValorizace();
        // rok is checked before procentoValorizace, so when both are wrong only the rok error is
        // reported.
        validateRok(rok, context, smlouvaBL);
        validateProcentoValorizace(procentoValorizace, smlouvaBL);
        String filtr = actionProps.getFiltr();
        List<Integer> smlouvyIds = null;
        // With a filter, the matching ids are read first through a secondary filter on smlouvaBL,
        // and an empty match returns 0 without calling the helper. With no filter, smlouvyIds
        // stays null and goes to the helper as is.
        if (WSStringUtils.isNotEmpty(filtr)) {
            smlouvaBL.putSecondaryFilter(Wql.toFilter(filtr, WqlEnvironment.from(smlouvaBL)));
            smlouvyIds = (List<Integer>) smlouvaBL.readAll(new String[]{ "id" });
            if (WSUtils.isNullOrEmpty(smlouvyIds)) {
                return 0;
            }
        }
        // The form id comes from smlouvaBL.getFormInfo, so it follows the unwrapped BL even when
        // the evidence uses the view.
        ValorizaceSmluvHelper helper = new ValorizaceSmluvHelper((UctoProject)getProject(context));
        return helper.valorizujSmlouvy(rok, smlouvyIds, smlouvaBL.getFormInfo().getId(), procentoValorizace);
    }

    /**
     * Accepts rok only if roky(context) contains a SimpleValue built from it, with the value and
     * its text form alike. Otherwise the message names the field rok and lists the offered values
     * joined with ", ".
     */
    private void validateRok(Integer rok, RequestContext context, WSLocalizedBL<?> msgBL) throws WSBusinessException {
        List<SimpleValue> roky = roky(context);
        if (!roky.contains(new SimpleValue(rok, String.valueOf(rok)))){
            String availableValues = WSStringUtils.join(roky, ", ");
            throw new WSBusinessException(msgBL.getMessage("validace.notAvailableValue", "Pole '%p' musí být vyplněno jednou z hodnot %p.", "rok", availableValues));
        }
    }

    /**
     * Only a missing value is rejected; no range is checked here, so zero or negative percentages
     * pass.
     */
    private void validateProcentoValorizace(Double procentoValorizace, WSLocalizedBL<?> msgBL) throws WSBusinessException {
        if (procentoValorizace == null){
            throw new WSBusinessException(msgBL.getMessage("elementRequired", "Element '%p' musí být uveden.", "procentoValorizace"));
        }
    }

}
