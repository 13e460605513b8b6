package cz.talretro.service;

import cz.talretro.util.PaymentRequiredException;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.license.License;
import cz.talretro.vo.license.LicenseData;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Licence skupiny firem centralniho serveru a funkce, ktere licence podminuje. Server nema
 * overenou licenci: skupiny pracuji v neregistrovane variante a kazda funkce podminena licenci se
 * odmita ({@link PaymentRequiredException}, HTTP 402). Zadna licence se tu nevytvari ani neoveruje.
 */
public final class CsLicenseHelper {

    private static final Logger LOG = LoggerFactory.getLogger(CsLicenseHelper.class);

    /** Varianta bez registrovane licence. */
    private static final String VARIANT_UNREGISTERED = "start-unregistered";

    /**
     * One shared message for every verification attempt. Nothing is read or checked before it is
     * thrown.
     */
    private static final String NEOVERENA = "Licenci nelze ověřit: server nemá ověřenou licenci.";

    /** Skupina licence; {@code null} = vychozi skupina instalace. */
    private final OpaqueId licenseGroup;

    private CsLicenseHelper(OpaqueId licenseGroup) {
        this.licenseGroup = licenseGroup;
    }

    /**
     * @param licenseGroup id skupiny licence (zaznam cs_skupina centralniho serveru)
     */
    public static CsLicenseHelper instance(OpaqueId licenseGroup) {
        // Builds a new object on every call, so nothing is cached between calls.
        return new CsLicenseHelper(licenseGroup);
    }

    /**
     * @return licence vychozi skupiny instalace
     */
    public static CsLicenseHelper instanceDefaultGroup() {
        // A null group stands for the default group, and log messages show it as null.
        return new CsLicenseHelper(null);
    }

    /**
     * @return licence skupiny: bez overene licence neregistrovana varianta bez id, klice a cisla
     *         zakaznika
     */
    public static License loadGroupLicense(OpaqueId licenseGroup) throws VerificatorException {
        return instance(licenseGroup).getGroupLicense();
    }

    private License getGroupLicense() {
        LOG.debug("Skupina licence {} nema overenou licenci, pracuje v neregistrovane variante", licenseGroup);
        // The id, key and customer number are null. Only the name and the variant are set.
        return new License(null, null, null, "Bez licence", VARIANT_UNREGISTERED);
    }

    /**
     * @return overena licence instalace
     * @throws VerificatorException vzdy: server nema overenou licenci
     */
    public LicenseData getVerifiedLicense() throws VerificatorException {
        // Always throws, so callers must handle the exception as the normal outcome.
        throw new VerificatorException(NEOVERENA);
    }

    /**
     * @param licenseData obsah licencniho souboru
     * @return licence, kterou soubor nese
     * @throws VerificatorException vzdy: obsah licence nelze overit, nic se z nej necte
     */
    public License getLogicalVoLicense(InputStream licenseData) throws VerificatorException {
        // The stream is neither read nor closed here, so the caller still owns it.
        throw new VerificatorException(NEOVERENA);
    }

    /**
     * @return licence skupiny povoluje nastenky: bez overene licence ne
     */
    public boolean getDashboardEnabled() {
        return false;
    }

    /**
     * @return licence instalace je interni (testovaci): bez overene licence ne
     */
    public boolean isInternal() {
        return false;
    }

    /**
     * Pristup pres REST API.
     *
     * @param jenCteni pozaduje se jen cteni
     * @throws PaymentRequiredException licence skupiny REST API nepovoluje
     */
    public void checkRestApi(boolean jenCteni) {
        // The read-only flag only changes the feature name in the message. Both cases are refused.
        throw refuse(jenCteni ? "REST API (čtení)" : "REST API");
    }

    /**
     * Zapis do firem skupiny.
     *
     * @param jenCteni pozaduje se jen cteni
     * @throws PaymentRequiredException licence skupiny zapis nepovoluje
     */
    public void checkWriteEnabled(boolean jenCteni) {
        throw refuse(jenCteni ? "čtení dat" : "zápis dat");
    }

    /**
     * Pristup k workflow.
     *
     * @throws PaymentRequiredException licence skupiny workflow nepovoluje
     */
    public void checkWorkflowAccess() {
        throw refuse("workflow");
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw refuse(...). That lets
     * the compiler see the method never completes normally.
     */
    private PaymentRequiredException refuse(String funkce) {
        LOG.info("Funkce {} vyžaduje licenci, skupina {} nemá ověřenou licenci", funkce, licenseGroup);
        return new PaymentRequiredException("Funkce '" + funkce + "' není na licenci povolena.");
    }
}
