package cz.talretro.service.w.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.PreferredAuthenticator;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSValidationException;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.w.OsCert;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.UnrecoverableKeyException;
import java.util.Calendar;
import java.util.function.Consumer;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Business logika certifikatu (formulare 1002 a 1015). Certifikat ulozeny na serveru
 * ({@code typCert.server}) drzi uloziste PKCS#12 s klicem, chranene heslem uzivatele, ktery jej
 * nahral: tim heslem se pak otevira k podpisu.
 */
public class OsCertBLImpl extends UctoBLImpl<OsCert> {

    private static final String TYP_SERVER = "typCert.server";

    public OsCertBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Ulozi certifikat na server jako certifikat prihlaseneho uzivatele: nazev je CN subjektu,
     * platnost konec platnosti certifikatu.
     *
     * @param doplneni doplni udaje podle druhu certifikatu pred ulozenim
     * @return ulozeny certifikat
     */
    public OsCert createServerCertificate(CertificateHelper certHelper, Consumer<OsCert> doplneni)
            throws WSDaoException, WSValidationException {
        try {
            OsCert cert = newVoInstance();
            cert.setTypCertK(TYP_SERVER);
            cert.setUzivatel(getUctoProject().getUzivatel());
            // Validity is the certificate's notAfter, held in the default time zone.
            Calendar platiDo = Calendar.getInstance();
            platiDo.setTime(certHelper.getCertificate().getNotAfter());
            cert.setPlatiDo(platiDo);
            cert.setCertNazev(commonName(certHelper));
            // The store is protected with the password of the logged-in user; getCertificateHelper
            // must later be given that same password.
            Authenticator uzivatel = PreferredAuthenticator.get();
            cert.setCertData(certHelper.toPkcs12(uzivatel != null && uzivatel.getPassword() != null
                    ? uzivatel.getPassword().toCharArray() : new char[0]));
            // The callback runs before update, so its changes are saved together with the
            // certificate.
            doplneni.accept(cert);
            update(cert);
            return cert;
        } catch (WSDaoException | WSValidationException e) {
            throw e;
        } catch (WSBusinessException | IOException e) {
            throw new WSDaoException(getMessage("osCertESQLChybaPriCert", "Nastala chyba databáze při práci s certifikátem."), e);
        }
    }

    /**
     * Otevre ulozeny certifikat heslem.
     *
     * @throws CertificateHelper.FailPasswordCertHelperException heslo nesedi
     * @throws WSBusinessException certifikat nema ulozena data nebo nejsou ulozistem certifikatu
     * @throws IOException ulozena data nelze precist
     */
    public CertificateHelper getCertificateHelper(OsCert cert, String heslo) throws WSBusinessException, IOException {
        // Only certificates holding stored data can be opened.
        if (cert.getCertData() == null) {
            throw new WSBusinessException(getMessage("osCertBezDat", "Certifikát není uložen na serveru."));
        }
        try {
            return CertificateHelper.fromPkcs12(cert.getCertData(), heslo != null ? heslo.toCharArray() : new char[0]);
        } catch (UnrecoverableKeyException e) {
            throw new CertificateHelper.FailPasswordCertHelperException(
                    getMessage("osCertSpatneHeslo", "Certifikát nelze otevřít zadaným heslem."), e);
        } catch (GeneralSecurityException e) {
            throw new WSBusinessException(getMessage("osCertESQLChybaPriCert",
                    "Nastala chyba databáze při práci s certifikátem."), e);
        }
    }

    private static String commonName(CertificateHelper certHelper) {
        // getName() gives the RFC 2253 form, e.g. "CN=Podpis,O=Firma,C=CZ" yields "Podpis". If
        // there is no CN or the name cannot be parsed, the whole subject is returned.
        String dn = certHelper.getCertificate().getSubjectX500Principal().getName();
        try {
            // getRdns() lists components starting from the rightmost one, so among several CN the
            // one written last wins.
            for (Rdn rdn : new LdapName(dn).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (javax.naming.InvalidNameException e) {
            // nazev bude cely subjekt
        }
        return dn;
    }
}
