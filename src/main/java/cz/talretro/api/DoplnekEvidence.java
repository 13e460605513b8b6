/*
 * Declares the lifecycle calls for addons of a company, each taking a request context. activate
 * returns a WSIdable, the same type that config, pause, unpause, deactivate, broken and fixed take
 * as their instance. config also takes a base URL and returns a string, and broken carries a
 * message.
 */
package cz.talretro.api;

import cz.talretro.api.doplnek.AddonInstallRequest;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSServerException;
import cz.talretro.vo.WSIdable;

/**
 * Evidence doplnku: zivotni cyklus doplnku (aktivace, konfigurace, pozastaveni, deaktivace, stav).
 */
public interface DoplnekEvidence {
    /**
     * Only this call also declares WSServerException besides the business exception.
     */
    WSIdable activate(String addonStoreId, RequestContext context, AddonInstallRequest request, String baseUrl)
            throws WSBusinessException, WSServerException;

    String config(WSIdable instance, RequestContext context, String baseUrl) throws WSBusinessException;

    void pause(WSIdable instance, RequestContext context) throws WSBusinessException;

    void unpause(WSIdable instance, RequestContext context) throws WSBusinessException;

    void deactivate(WSIdable instance, RequestContext context) throws WSBusinessException;

    void broken(WSIdable instance, RequestContext context, String message) throws WSBusinessException;

    void fixed(WSIdable instance, RequestContext context) throws WSBusinessException;

    /**
     * Unlike the other calls, status accepts any Object as the instance.
     */
    String status(Object instance, RequestContext context) throws WSBusinessException;
}
