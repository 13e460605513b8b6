package cz.talretro.server;

import cz.talretro.api.ListParameters;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SumaceGroup;
import cz.talretro.service.UctoPristPravaFeatures;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;

import java.util.Collection;

/**
 * Adds to the public sum interface a deny-by-default implementation that needs access to the
 * business logic.
 */
public interface SumaceEvidence extends cz.talretro.api.SumaceEvidence {
    WSValueObjectBL getVoBL(RequestContext requestContext);

    /**
     * Pokud metoda vrátí <code>false</code>, není uživatel oprávněn získat souhrnné sumy přes toto rozhraní.
     *
     * @param requestArgs - žádost o souhrnné sumy
     * @return <code>true</code>, pokud je uživatel oprávněn nad touto evidencí získat sumy.
     * @see #getSumace(RequestArgs, ListParameters)
     * @see UctoProject#hasFeaturePrivilegeOrUndefinedFeature
     */
    default boolean getCanSumace(RequestArgs requestArgs) {

        // A privilege check tied to this evidence's form; an undefined feature is also allowed.
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        return ((UctoProject)voBL.getProject())
                .hasFeaturePrivilegeOrUndefinedFeature(
                        voBL.getFormInfo().getId(),
                        UctoPristPravaFeatures.Sumace);
    }

    /**
     * Přes toto rozhraní lze získat souhrnné sumy položek.
     *
     * @param requestArgs    - přihlášení a nastavení požadavků
     * @param listParameters - parametry vyhledávání
     * @throws RuntimeException pokud metoda není překryta, přístup je odepřen
     * @see #getCanSumace(RequestArgs)
     * @see UctoProject#hasFeaturePrivilegeOrUndefinedFeature
     */
    default Collection<SumaceGroup> getSumace(RequestArgs requestArgs, ListParameters listParameters) throws WSBusinessException {
        // Always refuses with a localized access-denied message; implementations that support sums
        // must override this.
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        throw new RuntimeException(voBL.getMessage("akcePristupOdepren", "K této akci nemáte přístup."));
    }
}
