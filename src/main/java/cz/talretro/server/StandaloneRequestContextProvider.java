/*
 * Creates a fresh RequestContextImpl for every user context it is asked for and keeps no state
 * between calls.
 */
package cz.talretro.server;

import cz.talretro.api.RequestContext;
import cz.talretro.api.RequestContextProvider;
import cz.talretro.api.UserContext;

public class StandaloneRequestContextProvider implements RequestContextProvider {
    @Override
    public RequestContext getRequestContext(UserContext userContext) {
        return new RequestContextImpl(userContext);
    }
}
