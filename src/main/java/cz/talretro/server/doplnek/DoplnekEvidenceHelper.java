/*
 * Implements the add-on evidence operations: activating an add-on from the add-on store, and the
 * later lifecycle steps of an activated instance. activate reads the store record, checks the
 * request's object parameters against a parameter definition, loads the partner, and then
 * registers and activates through an AddonLifecycle. Every other lifecycle method passes its call
 * to a lifecycle built for that request. This class keeps no state between calls, because the
 * lifecycle and the store service are created per call from the request's business layer.
 */
package cz.talretro.server.doplnek;

import cz.talretro.api.DoplnekEvidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestContext;
import cz.talretro.api.doplnek.AddonInstallRequest;
import cz.talretro.server.CompanyContextImpl;
import cz.talretro.server.EvidenceHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSServerException;
import cz.talretro.service.addons.AddonStoreService;
import cz.talretro.service.addons.AddonStoreServiceImpl;
import cz.talretro.service.addons.dto.AddonDto;
import cz.talretro.service.addons.dto.AddonDtoKind;
import cz.talretro.service.addons.dto.AddonParamsDto;
import cz.talretro.service.addons.dto.PartnerDto;
import cz.talretro.service.w.impl.AddonObjectParam;
import cz.talretro.service.w.impl.DoplnekBLImpl;
import cz.talretro.service.w.impl.ParamConstants;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.w.Integrace;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoplnekEvidenceHelper extends EvidenceHelper implements DoplnekEvidence {

    private static final Logger LOG = LoggerFactory.getLogger(DoplnekEvidenceHelper.class);

    public DoplnekEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
    }

    /**
     * Builds a new DefaultAddonLifecycleImpl over the request's business layer on each call, so no
     * lifecycle object is shared between requests. Because the method is protected, a subclass can
     * return a different AddonLifecycle.
     */
    protected AddonLifecycle getAddonLifecycleImpl(RequestContext context) {
        return new DefaultAddonLifecycleImpl(getVoBL(context));
    }

    /**
     * Throws a WSBusinessException with the addonEndpointsDisabled message while the test-mode
     * parameter is off, and returns normally otherwise.
     */
    public void checkCustomEndpointsEnabled(final RequestContext context) throws WSBusinessException {
        if(isCustomEndpointsDisabled(context)) {
            throw new WSBusinessException(getDoplnekBL(context).getMessage("addonEndpointsDisabled", "Speciální endpointy pro administraci doplňků jsou dočasně vypnuté."));
        }
    }

    @Override
    public WSIdable activate(String addonStoreId, final RequestContext context, AddonInstallRequest request, String baseUrl) throws WSBusinessException, WSServerException {
        DoplnekBLImpl doplnekBL = getDoplnekBL(context);
        final AddonStoreService addonStoreService = new AddonStoreServiceImpl(doplnekBL);
        AddonDto addonDto = addonStoreService.getAddonById(Integer.valueOf(addonStoreId));
        if(AddonDtoKind.INTEGRATION != addonDto.getKindEnum()) {
            throw new WSBusinessException(doplnekBL.getMessage("addonIntegrationOnly", "Aktuálně je podporovaná pouze aktivace doplňků typu 'integrace'."));
        }

        // Definice parametrů je zatím pevně daná (AddonParamsDto.MOCK).
        List<AddonParamsDto> paramsDefinition = AddonParamsDto.MOCK;

        // Validation runs before the partner lookup and before registration, so if it throws,
        // register is never reached.
        List<AddonObjectParam> params = new AddonParamValidator(doplnekBL).validateParamsAndResolve(paramsDefinition, request.getObjects());

        PartnerDto partnerDto = addonStoreService.getPartnerById(addonDto.getPartnerId());

        AddonLifecycle addonLifecycle = getAddonLifecycleImpl(context);

        // register has to come first because activate receives its Integrace result. Both calls
        // use the same lifecycle instance and the same resolved params.
        Integrace integrace = addonLifecycle.register(addonDto, partnerDto, params);
        return addonLifecycle.activate(addonDto, integrace, params, context, request, baseUrl);
    }

    @Override
    public String config(WSIdable instance, RequestContext context, String baseUrl) throws WSBusinessException {
        return getAddonLifecycleImpl(context).config(instance, context, baseUrl);
    }

    @Override
    public void pause(WSIdable instance, RequestContext context) throws WSBusinessException {
        getAddonLifecycleImpl(context).pause(instance, context);
    }

    @Override
    public void unpause(WSIdable instance, RequestContext context) throws WSBusinessException {
        getAddonLifecycleImpl(context).unpause(instance, context);
    }

    public void confirmActivation(WSIdable instance, RequestContext context) throws WSBusinessException {
        getAddonLifecycleImpl(context).confirmActivation(instance, context);
    }

    @Override
    public void deactivate(WSIdable instance, RequestContext context) throws WSBusinessException {
        getAddonLifecycleImpl(context).deactivate(instance, context);
    }

    @Override
    public void broken(WSIdable instance, RequestContext context, String message) throws WSBusinessException {
        getAddonLifecycleImpl(context).broken(instance, context, message);
    }

    @Override
    public void fixed(WSIdable instance, RequestContext context) throws WSBusinessException {
        getAddonLifecycleImpl(context).fixed(instance, context);
    }

    /**
     * Takes a plain Object rather than a WSIdable and passes it to the lifecycle unchanged.
     */
    @Override
    public String status(Object instance, RequestContext context) throws WSBusinessException {
        return getAddonLifecycleImpl(context).status(instance, context);
    }

    public String buildAuthorizedRedirectUrl(WSIdable instance, RequestContext context, String callbackUrl, String podpis) throws WSBusinessException {
        return getAddonLifecycleImpl(context).buildAuthorizedRedirectUrl(instance, context, callbackUrl, podpis);
    }

    public String getRedirectNotAllowedMessage(RequestContext context) {
        return getAddonLifecycleImpl(context).getRedirectNotAllowedMessage();
    }

    /**
     * True when the project's parameter provider does not report DOPLNKY_TESTOVACI_REZIM as true,
     * so the custom endpoints work only while that parameter is set.
     */
    private boolean isCustomEndpointsDisabled(final RequestContext ctx) {
        return !getDoplnekBL(ctx).getUctoProject().getParamProvider()
            .isTrue(ParamConstants.Parameter.DOPLNKY_TESTOVACI_REZIM);
    }

    /**
     * Casts the generic business layer; if getVoBL returns any other type, this throws
     * ClassCastException.
     */
    private DoplnekBLImpl getDoplnekBL(RequestContext context) {
        return (DoplnekBLImpl) getVoBL(context);
    }
}
