/*
 * Authenticates a contact by user name and password, and exposes a parent record's contacts as
 * this evidence's collection. The name-only entry point looks the contact up through the business
 * layer by username. It turns a lookup error or a miss into a non-authenticated result, and
 * otherwise passes the record to the shared check. The record-taking entry point calls that check
 * directly. The check rejects blocked contacts and contacts without stored credentials, then
 * compares the name and the password hash; each failure adds a message to the result's error list.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.KontaktEvidence;
import cz.talretro.api.RequestArgs;
import cz.talretro.auth.AuthDefault;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.AdrUdalostAbstract;
import cz.talretro.vo.adr.Kontakt;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KontaktEvidenceHelper extends EvidenceHelperWithParent<WSValueObject> implements KontaktEvidence {

    private static final Logger LOG = LoggerFactory.getLogger(KontaktEvidenceHelper.class);

    /**
     * Creates a helper with no parent, so getCollection always yields the empty set; the caller
     * supplies the form id, evidence type and name.
     */
    public KontaktEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
        super(companyContext, null, formId, evidenceType, evidenceName);
    }

    /**
     * Binds the helper to a parent record with a fixed form id and the contact evidence type,
     * using that type's path as the evidence name.
     */
    public KontaktEvidenceHelper(CompanyContextImpl companyContext, WSValueObject parent) {
        super(companyContext, parent, 4029, EvidenceType.ADR_KONTAKT, EvidenceType.ADR_KONTAKT.getPath());
    }


    @Override
    protected Set<Kontakt> getCollection(WSValueObjectBL voBL) throws WSBusinessException {
        // Only a parent that is an AdrUdalostAbstract supplies contacts; a null parent or any
        // other type gives the immutable empty set.
        if (getParent() instanceof AdrUdalostAbstract) {
            return ((AdrUdalostAbstract) getParent()).getKontakty();
        }
        return Collections.emptySet();
    }

    @Override
    public VysledekAutentikace autentikujKontakt(final String zadaneJmeno, final String zadaneHeslo, RequestArgs requestArgs) {
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        // Matches records whose stored username equals the entered name; findFirstTO takes the
        // first match, so duplicate usernames resolve to whichever record it returns first.
        WSFilters.WSFilter filter = WSFilters.and(WSFilters.eq("username", zadaneJmeno)); //$NON-NLS-1$
        WSIdable kontakt;
        try {
            kontakt = voBL.findFirstTO(filter);
        } catch (WSDaoException e) {
            LOG.error("findFirstTO exception.", e); //$NON-NLS-1$
            VysledekAutentikace result = new VysledekAutentikace();
            result.setNeniAutentikovan();
            // The error text is the localized interniChyba message followed by ": " and the
            // exception message.
            result.getChyby().add(voBL.getMessage("interniChyba", //$NON-NLS-1$
                    "Došlo k výjimce") + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            return result;
        }

        if (kontakt == null) {
            VysledekAutentikace result = new VysledekAutentikace();
            result.setNeniAutentikovan();
            result.getChyby().add(getNeplatneJmenoNeboHesloMessage(voBL));
            return result;
        }

        return autentikuj(kontakt, zadaneJmeno, zadaneHeslo, requestArgs);
    }

    @Override
    public VysledekAutentikace autentikujKontakt(WSIdable kontakt, String zadaneJmeno, String zadaneHeslo, RequestArgs requestArgs) {
        return autentikuj(kontakt, zadaneJmeno, zadaneHeslo, requestArgs);
    }

    protected VysledekAutentikace autentikuj(WSIdable instance, String zadaneJmeno, String zadaneHeslo, RequestArgs requestArgs) {
        VysledekAutentikace result = new VysledekAutentikace();

        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        // Precondition: the record must be a Kontakt, otherwise this cast throws
        // ClassCastException.
        Kontakt kontakt = (Kontakt)instance;

        // detekce kontaktu, u kt. byla vypnuta možnost přihlášení
        if (kontakt.isBlocked()) {
            result.getChyby().add("Kontakt je blokovaný z důvodu: " + kontakt.getBlockedText()); //$NON-NLS-1$
            result.setNeniAutentikovan();
            return result;
        }

        String jmenoKontaktu = kontakt.getUsername();
        String hashHeslaKontaktu = kontakt.getPassword();
        // A contact with a blank stored username or stored password hash can never log in,
        // whatever is entered.
        if (StringUtils.isBlank(jmenoKontaktu) || StringUtils.isBlank(hashHeslaKontaktu)) {
            result.getChyby().add(getNeplatneJmenoNeboHesloMessage(voBL));
            result.setNeniAutentikovan();
            return result;
        }

        // The name comparison is case-sensitive: stored novak with entered Novak fails, and a
        // blank entered name always fails.
        boolean usernameOK = StringUtils.isNotBlank(zadaneJmeno) && StringUtils.equals(jmenoKontaktu, zadaneJmeno);
        boolean passwordOK = StringUtils.isNotBlank(zadaneHeslo);
        if (passwordOK) {
            // The entered password is hashed with the stored hash as the second argument, and the
            // result is compared with the stored hash ignoring case.
            String hashZadanehoHesla = AuthDefault.encryptPasswordForVerification(zadaneHeslo, hashHeslaKontaktu);
            if (hashZadanehoHesla != null) {
                passwordOK = StringUtils.equalsIgnoreCase(hashHeslaKontaktu, hashZadanehoHesla);
            } else {
                // When the hashing routine returns null, the stored value is compared verbatim
                // with the entered password.
                passwordOK = StringUtils.equals(hashHeslaKontaktu, zadaneHeslo);
            }
        }

        // Both checks are computed before deciding, so a wrong name and a wrong password produce
        // the same message.
        if (usernameOK && passwordOK) {
            result.setJeAutentikovan();
        } else {
            result.getChyby().add(getNeplatneJmenoNeboHesloMessage(voBL));
            result.setNeniAutentikovan();
        }
        return result;
    }

    protected String getNeplatneJmenoNeboHesloMessage(WSValueObjectBL voBL) {
        return voBL.getMessage("loginDialogNeplatneJmenoNeboHeslo", //$NON-NLS-1$
                "Bylo zadáno chybné uživatelské jméno či heslo."); //$NON-NLS-1$
    }
}
