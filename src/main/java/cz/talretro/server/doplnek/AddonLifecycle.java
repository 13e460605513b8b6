/*
 * Declares the addon life cycle. register yields the partner's integration, and activate turns
 * that integration into the company's addon. The remaining members take the addon instance with
 * the request context to configure it, pause or resume it, confirm or end it, record breakage and
 * repair, read its status and build a redirect.
 */
package cz.talretro.server.doplnek;

import cz.talretro.api.RequestContext;
import cz.talretro.api.doplnek.AddonInstallRequest;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSServerException;
import cz.talretro.service.addons.dto.AddonDto;
import cz.talretro.service.addons.dto.PartnerDto;
import cz.talretro.service.w.impl.AddonObjectParam;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.w.Doplnek;
import cz.talretro.vo.w.Integrace;

import java.util.List;

/**
 * Life cycle of an addon of the company: registration of its partner's integration, activation,
 * configuration, pause, deactivation and the addon's own reports about its state.
 */
public interface AddonLifecycle {

    /**
     * The params have the same type that AddonParamValidator.validateParamsAndResolve returns, and
     * no request context is needed at this step.
     */
    Integrace register(AddonDto addonDto, PartnerDto partnerDto, List<AddonObjectParam> params) throws WSBusinessException;

    /**
     * This is the only member that also declares WSServerException, beside WSBusinessException.
     */
    Doplnek activate(AddonDto addonDto, Integrace integrace, List<AddonObjectParam> params, RequestContext requestContext,
            AddonInstallRequest installRequest, String serverUrl) throws WSBusinessException, WSServerException;

    /**
     * The server URL is passed in by the caller rather than derived here.
     */
    String config(WSIdable instance, RequestContext requestContext, String serverUrl) throws WSBusinessException;

    void pause(WSIdable instance, RequestContext requestContext) throws WSBusinessException;

    void unpause(WSIdable instance, RequestContext requestContext) throws WSBusinessException;

    void confirmActivation(WSIdable instance, RequestContext requestContext) throws WSBusinessException;

    void deactivate(WSIdable instance, RequestContext requestContext) throws WSBusinessException;

    /**
     * Only broken carries a status message, and fixed takes none.
     */
    void broken(WSIdable instance, RequestContext requestContext, String statusMessage) throws WSBusinessException;

    void fixed(WSIdable instance, RequestContext requestContext) throws WSBusinessException;

    /**
     * Unlike the other instance members, status accepts any Object, not just a WSIdable.
     */
    String status(Object instance, RequestContext requestContext) throws WSBusinessException;

    String buildAuthorizedRedirectUrl(WSIdable instance, RequestContext requestContext, String callbackUrl, String podpis)
            throws WSBusinessException;

    /**
     * This is the only member that declares no exception.
     */
    String getRedirectNotAllowedMessage();
}
