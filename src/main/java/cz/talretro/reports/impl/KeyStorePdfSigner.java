/*
 * Signs PDFs with a private key and certificate chain read once from a caller-supplied KeyStore.
 * signPdf adds a signature field to the loaded document and saves it incrementally. During that
 * save, PDFBox calls back sign() with the bytes to be signed, and sign() returns a detached CMS
 * signature built with Bouncy Castle that includes every certificate of the chain. Signing
 * failures are logged and reported as a null result instead of an exception.
 */
package cz.talretro.reports.impl;

import cz.talretro.reports.PdfSigner;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/**
 * Podepisuje PDF klicem a certifikatem z uloziste klicu (napr. PKCS#12), ktere dodal volajici:
 * pripoji k PDF podpis CMS (adbe.pkcs7.detached) s celym retezcem certifikatu.
 */
public class KeyStorePdfSigner implements PdfSigner, SignatureInterface {

    private static final Logger LOG = LoggerFactory.getLogger(KeyStorePdfSigner.class);

    private final PrivateKey key;
    private final Certificate[] chain;

    /**
     * @param keyStore uloziste s klicem
     * @param alias alias klice; {@code null} = prvni klic v ulozisti
     * @param password heslo klice
     * @throws GeneralSecurityException kdyz klic nelze precist
     */
    public KeyStorePdfSigner(KeyStore keyStore, String alias, char[] password) throws GeneralSecurityException {
        // With no alias given, the first alias holding a key entry is used; entries holding only a
        // certificate are skipped.
        String a = alias;
        if (a == null) {
            for (String kandidat : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(kandidat)) {
                    a = kandidat;
                    break;
                }
            }
        }
        // Fails both when no key entry was found and when a named alias holds no key, so key and
        // chain are set only from a real key entry.
        if (a == null || !keyStore.isKeyEntry(a)) {
            throw new GeneralSecurityException("Úložiště neobsahuje klíč " + (alias != null ? alias : ""));
        }
        // A wrong password makes getKey throw, and the error leaves the constructor as the
        // declared GeneralSecurityException.
        this.key = (PrivateKey) keyStore.getKey(a, password);
        this.chain = keyStore.getCertificateChain(a);
    }

    @Override
    public byte[] signPdf(byte[] pdf) {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            if (chain.length > 0 && chain[0] instanceof X509Certificate) {
                signature.setName(((X509Certificate) chain[0]).getSubjectX500Principal().getName());
            }
            signature.setSignDate(Calendar.getInstance());
            doc.addSignature(signature, this);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The incremental save appends the signature after the original bytes; during this
            // save PDFBox calls sign() on this object.
            doc.saveIncremental(out);
            return out.toByteArray();
        } catch (IOException e) {
            LOG.error("PDF se nepodařilo podepsat.", e);
            // Any IOException, including one raised inside sign(), yields null, which PdfSigner
            // defines as a failed signing.
            return null;
        }
    }

    /**
     * Podpis CMS podepisovanych bajtu PDF (PDFBox jej vlozi do slovniku podpisu).
     */
    @Override
    public byte[] sign(InputStream content) throws IOException {
        try {
            // Derives the JCA signature name from the key algorithm: EC maps to SHA256withECDSA,
            // and other algorithms are appended as named, so RSA gives SHA256withRSA.
            String algoritmus = "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256with" + key.getAlgorithm();
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            X509Certificate cert = (X509Certificate) chain[0];
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder(algoritmus).build(key), cert));
            gen.addCertificates(new JcaCertStore(Arrays.asList(chain)));
            // The false flag makes the signature detached: the PDF bytes are hashed but not
            // embedded in the CMS structure.
            return gen.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded();
        } catch (GeneralSecurityException | OperatorCreationException | CMSException e) {
            throw new IOException("Podpis PDF nelze vytvořit: " + e.getMessage(), e);
        }
    }
}
