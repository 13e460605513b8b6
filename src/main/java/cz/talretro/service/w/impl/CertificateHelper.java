/*
 * Wraps one certificate entry of a KeyStore, with its private key and chain when the entry holds a
 * key, and uses it to sign PDF, XML and arbitrary bytes. The factories read the bytes once, choose
 * X.509 or PKCS#12 parsing by content type and pick the alias. The constructor then resolves
 * certificate, key and chain up front, so the signing methods work from these final fields. Most
 * signing methods first require the key and report a missing key or a failure as
 * WSBusinessException, IOException or null depending on the method. Signature algorithm names are
 * built from the key's algorithm.
 */
package cz.talretro.service.w.impl;

import cz.talretro.reports.PdfSigner;
import cz.talretro.reports.impl.KeyStorePdfSigner;
import cz.talretro.service.WSBusinessException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.w3c.dom.Document;

/**
 * Certifikat (s privatnim klicem, je-li) nacteny z uloziste PKCS#12 nebo z certifikatu X.509:
 * podepisuje PDF, XML (obalujici podpis XMLDSig) a libovolna data (CMS/PKCS#7 s obsahem).
 */
public class CertificateHelper implements PdfSigner {

    /** Typy obsahu certifikatu bez klice (X.509 v DER nebo PEM). */
    private static final String[] X509_TYPES = {"application/pkix-cert", "application/x-x509-ca-cert",
        "application/x-x509-user-cert", "application/x-pem-file"};

    /**
     * Kept alongside the resolved fields because signPdf passes store, alias and password on to
     * KeyStorePdfSigner instead of using the resolved key.
     */
    private final KeyStore keyStore;
    private final String alias;
    private final char[] password;
    private final X509Certificate certificate;
    /**
     * Null when the alias is a certificate-only entry; canSign and each key check test this field.
     */
    private final PrivateKey key;
    private final Certificate[] chain;

    /**
     * @param keyStore uloziste s certifikatem
     * @param alias alias certifikatu (klice, ma-li jej uloziste)
     * @param password heslo uloziste a klice
     */
    protected CertificateHelper(KeyStore keyStore, String alias, char[] password) throws GeneralSecurityException {
        this.keyStore = keyStore;
        this.alias = alias;
        this.password = password;
        this.certificate = (X509Certificate) keyStore.getCertificate(alias);
        // Only key entries are asked for a key; getKey with a wrong password throws
        // UnrecoverableKeyException, which the constructor passes on.
        this.key = keyStore.isKeyEntry(alias) ? (PrivateKey) keyStore.getKey(alias, password) : null;
        Certificate[] c = keyStore.getCertificateChain(alias);
        // Certificate-only entries have no chain, so a one-element chain holding the certificate
        // keeps signCms and toPkcs12 working.
        this.chain = c != null ? c : new Certificate[] {certificate};
    }

    /**
     * Nacte certifikat z dat podle typu obsahu: certifikat X.509 bez klice
     * ({@code application/pkix-cert}, {@code application/x-x509-*}, {@code application/x-pem-file}),
     * jinak uloziste PKCS#12 chranene heslem.
     *
     * @throws UnrecoverableKeyException spatne heslo uloziste
     * @throws InitCertificateHelperException data nejsou certifikat ani uloziste s certifikatem
     */
    public static CertificateHelper createHelperForContentType(InputStream in, String heslo, String contentType)
            throws IOException, UnrecoverableKeyException, InitCertificateHelperException {
        // The whole stream is buffered so the bytes can be parsed as either format without
        // rereading.
        byte[] data = in.readAllBytes();
        // A null password becomes an empty array rather than null, so PKCS#12 loading still
        // receives a password.
        char[] pw = heslo != null ? heslo.toCharArray() : new char[0];
        try {
            if (isX509Type(contentType)) {
                Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
                KeyStore ks = KeyStore.getInstance("PKCS12");
                // load(null, null) initialises an empty store; setCertificateEntry on an unloaded
                // store would throw. The single entry holds no key, so this helper cannot sign.
                ks.load(null, null);
                ks.setCertificateEntry("cert", cert);
                return new CertificateHelper(ks, "cert", pw);
            }
            // Every other content type, including null, is treated as PKCS#12.
            return fromPkcs12(data, pw);
        } catch (UnrecoverableKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            // Parse failures of either format end here, including the CertificateException raised
            // by fromPkcs12.
            throw new InitCertificateHelperException("Certifikát nelze načíst: " + e.getMessage(), e);
        }
    }

    /**
     * @return certifikat z uloziste PKCS#12
     * @throws UnrecoverableKeyException spatne heslo
     */
    static CertificateHelper fromPkcs12(byte[] data, char[] password)
            throws IOException, UnrecoverableKeyException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try {
            ks.load(new ByteArrayInputStream(data), password);
        } catch (IOException e) {
            // The JDK reports a wrong PKCS#12 password as an IOException whose cause is
            // UnrecoverableKeyException; that cause is rethrown. Other load errors become a
            // CertificateException, so createHelperForContentType wraps them as
            // InitCertificateHelperException.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw (UnrecoverableKeyException) e.getCause();
            }
            throw new CertificateException("Data nejsou úložiště PKCS#12: " + e.getMessage(), e);
        }
        // Key entries win over certificate entries: the first key entry in alias order returns at
        // once, and otherwise the first certificate entry is used. With aliases a (certificate)
        // then b (key), b is chosen.
        String first = null;
        for (String a : Collections.list(ks.aliases())) {
            if (ks.isKeyEntry(a)) {
                return new CertificateHelper(ks, a, password);
            }
            if (first == null && ks.isCertificateEntry(a)) {
                first = a;
            }
        }
        if (first == null) {
            // A store with neither kind of entry is rejected here.
            throw new CertificateException("Úložiště neobsahuje certifikát.");
        }
        return new CertificateHelper(ks, first, password);
    }

    private static boolean isX509Type(String contentType) {
        if (contentType == null) {
            return false;
        }
        for (String t : X509_TYPES) {
            // Case-insensitive prefix match, so parameters after the type still match:
            // 'APPLICATION/X-PEM-FILE; charset=utf-8' counts as X.509.
            if (contentType.regionMatches(true, 0, t, 0, t.length())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return certifikat ma privatni klic, takze jim lze podepisovat
     */
    public boolean canSign() {
        return key != null;
    }

    /**
     * @return certifikat prave plati
     */
    public boolean isValid() {
        Date now = new Date();
        // Both bounds are inclusive and are measured against the system clock at call time.
        return !now.before(certificate.getNotBefore()) && !now.after(certificate.getNotAfter());
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * @return uloziste PKCS#12 s certifikatem (a klicem) chranene heslem {@code heslo}
     */
    public byte[] toPkcs12(char[] heslo) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            // The key entry is protected with the new password heslo, not the original one; a
            // certificate-only helper exports just the certificate under the same alias.
            if (key != null) {
                ks.setKeyEntry(alias, key, heslo, chain);
            } else {
                ks.setCertificateEntry(alias, certificate);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ks.store(out, heslo);
            return out.toByteArray();
        } catch (GeneralSecurityException e) {
            // Keystore errors surface as IOException, so callers handle a single exception type.
            throw new IOException("Certifikát nelze uložit: " + e.getMessage(), e);
        }
    }

    /**
     * @return podepsane PDF; {@code null}, kdyz se podepsat nepodarilo
     */
    @Override
    public byte[] signPdf(byte[] pdf) {
        try {
            // A new signer is built on each call; only GeneralSecurityException turns into null,
            // and other exceptions propagate.
            return new KeyStorePdfSigner(keyStore, alias, password).signPdf(pdf);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * @return podepsane PDF
     * @throws WSBusinessException kdyz se podepsat nepodarilo
     */
    public byte[] signPdfStrict(byte[] pdf) throws WSBusinessException {
        // Checking the key first gives a specific message instead of the generic failure that a
        // null result would produce.
        checkCanSign();
        byte[] signed = signPdf(pdf);
        if (signed == null) {
            throw new WSBusinessException("PDF se nepodařilo podepsat.");
        }
        return signed;
    }

    /**
     * @return podpis CMS (PKCS#7) obsahujici podepsana data a certifikaty
     */
    public byte[] signCms(byte[] data) throws WSBusinessException {
        checkCanSign();
        try {
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            // The signer uses signatureAlgorithm over the private key and is identified by the
            // leaf certificate; the whole chain is added so verifiers can build the path.
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder(signatureAlgorithm()).build(key), certificate));
            gen.addCertificates(new JcaCertStore(Arrays.asList(chain)));
            // true encapsulates the data in the output, so the result carries both content and
            // signature; any exception, checked or not, becomes WSBusinessException.
            return gen.generate(new CMSProcessableByteArray(data), true).getEncoded();
        } catch (Exception e) {
            throw new WSBusinessException("Data se nepodařilo podepsat: " + e.getMessage(), e);
        }
    }

    /**
     * @return podpis dat privatnim klicem (RSA/EC se SHA-256), bez obalky
     */
    public byte[] signRaw(byte[] data) throws WSBusinessException {
        checkCanSign();
        try {
            // An RSA key gives SHA256withRSA and an EC key gives SHA256withECDSA; the result is
            // the bare signature bytes with no certificate attached.
            java.security.Signature signature = java.security.Signature.getInstance(signatureAlgorithm());
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new WSBusinessException("Data se nepodařilo podepsat: " + e.getMessage(), e);
        }
    }

    /**
     * Podepise dokument XML obalujicim podpisem XMLDSig (RSA/EC-SHA256, s certifikatem v KeyInfo).
     */
    public void sign(InputStream xml, OutputStream out) throws IOException {
        // Unlike the other signing methods, this one reports a missing key, and every failure
        // below, as IOException.
        if (key == null) {
            throw new IOException("Certifikát neobsahuje privátní klíč.");
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Any DOCTYPE declaration makes parsing fail, which ends as IOException.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(xml);
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            // The empty URI references the whole document; the enveloped transform removes the
            // Signature element from the digest so the signature can sit inside what it signs.
            Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
                    Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
            // The method URI follows the key algorithm; any key that is not EC gets the RSA URI.
            String method = "EC".equals(key.getAlgorithm()) ? "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256"
                    : "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
            SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
                    (C14NMethodParameterSpec) null), fac.newSignatureMethod(method, null), Collections.singletonList(ref));
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            // KeyInfo carries only the signing certificate, not the chain, and the signature is
            // appended as the last child of the root element.
            fac.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(
                    kif.newX509Data(Collections.singletonList(certificate)))))
                    .sign(new DOMSignContext(key, doc.getDocumentElement()));
            // The default identity transformer writes the signed DOM to out; the stream is not
            // closed here.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        } catch (Exception e) {
            throw new IOException("XML se nepodařilo podepsat: " + e.getMessage(), e);
        }
    }

    /**
     * Precondition: key is not null; callers run checkCanSign first.
     */
    private String signatureAlgorithm() {
        return "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256with" + key.getAlgorithm();
    }

    private void checkCanSign() throws WSBusinessException {
        if (key == null) {
            throw new WSBusinessException("Certifikát neobsahuje privátní klíč.");
        }
    }

    /**
     * Certifikat nelze z dat nacist.
     */
    public static class InitCertificateHelperException extends WSBusinessException {

        public InitCertificateHelperException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Ulozeny certifikat nelze otevrit zadanym heslem.
     */
    public static class FailPasswordCertHelperException extends WSBusinessException {

        public FailPasswordCertHelperException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
