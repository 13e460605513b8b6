/*
 * Reads a PEM stream holding a private key and one or more X.509 certificates. It packs them into
 * an in-memory PKCS#12 key store under a fixed alias with an empty password and returns that store
 * wrapped in a CertificateHelper. The parser hands back PEM objects in order until the stream
 * ends. A key may come either as PKCS#8 key info or as a key pair, and other PEM object kinds are
 * skipped.
 */
package cz.talretro.service.w.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Certifikat s privatnim klicem v textovem formatu PEM (klic PKCS#8 nebo PKCS#1 a certifikat
 * X.509 v jednom souboru), jak jej vydava platebni brana pro obchodnika.
 */
public final class PrivateKeyHelper {

    /**
     * The same alias names the key entry and is passed to the helper, so both point to the same
     * entry.
     */
    private static final String ALIAS = "finbricks";

    private PrivateKeyHelper() {
    }

    /**
     * @param contentType typ obsahu pozadavku (data se ctou jako PEM bez ohledu na nej)
     * @return certifikat s klicem, chraneny prazdnym heslem
     * @throws CertificateHelper.InitCertificateHelperException data neobsahuji klic a certifikat
     */
    public static CertificateHelper createHelperForFinbricksContentType(InputStream in, String contentType)
            throws IOException, CertificateHelper.InitCertificateHelperException {
        PrivateKey key = null;
        List<Certificate> chain = new ArrayList<>();
        // US-ASCII is enough because PEM is Base64 text with ASCII header lines. Closing the
        // parser also closes the reader.
        try (PEMParser parser = new PEMParser(new InputStreamReader(in, StandardCharsets.US_ASCII))) {
            JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter();
            JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter();
            for (Object o = parser.readObject(); o != null; o = parser.readObject()) {
                // A later key replaces an earlier one, so the last key in the stream is the one
                // used.
                if (o instanceof PrivateKeyInfo) {
                    key = keyConverter.getPrivateKey((PrivateKeyInfo) o);
                } else if (o instanceof PEMKeyPair) {
                    key = keyConverter.getKeyPair((PEMKeyPair) o).getPrivate();
                } else if (o instanceof X509CertificateHolder) {
                    X509Certificate cert = certConverter.getCertificate((X509CertificateHolder) o);
                    // Certificates keep their stream order, and that order becomes the chain of
                    // the key entry.
                    chain.add(cert);
                }
            }
            // A key and at least one certificate are both required. The content type only appears
            // in the error message.
            if (key == null || chain.isEmpty()) {
                throw new CertificateHelper.InitCertificateHelperException(
                        "Soubor musí obsahovat privátní klíč i certifikát ve formátu PEM (" + contentType + ").", null);
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // Loading with a null stream starts an empty key store; a key store must be loaded
            // before entries can be set.
            ks.load(null, null);
            char[] heslo = new char[0];
            ks.setKeyEntry(ALIAS, key, heslo, chain.toArray(new Certificate[0]));
            return new CertificateHelper(ks, ALIAS, heslo);
        } catch (GeneralSecurityException e) {
            throw new CertificateHelper.InitCertificateHelperException("Klíč nebo certifikát nelze načíst: " + e.getMessage(), e);
        }
    }
}
