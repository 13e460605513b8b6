/*
 * Static checks and conversions for exporting documents in the Peppol format. vyberJedinyDoklad
 * and exportDokladu first run overPodporu, which checks the licence through overLicenci and then
 * whether PeppolExport supports the evidence type. vyberJedinyDoklad requires exactly one
 * document, exportDokladu turns that document into a UBL file result, and prelozOdmitnuti inspects
 * the head of an already produced output stream. Rejections from PeppolExport arrive as Posudek
 * objects and are turned into LocalizedBusinessException by chyba.
 */
package cz.talretro.server;

import cz.talretro.api.DataType;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.FileResult;
import cz.talretro.net.server.http.error.LocalizedBusinessException;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.IsDocHelper;
import cz.talretro.service.dok.impl.PeppolExport;
import cz.talretro.util.PaymentRequiredException;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.dok.DoklFak;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;

final class PeppolHelper {

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private PeppolHelper() {
    }

    /**
     * Licence check that needs no evidence type; overPodporu calls it first.
     */
    static void overLicenci(WSValueObjectBL<?> voBL) {
        if (!((UctoProject) voBL.getProject()).isEfakturaceSupported()) {
            throw new PaymentRequiredException(voBL.getMessage("peppolBezLicence", "E-fakturace ve formátu Peppol není povolena na licenci."));
        }
    }

    private static void overPodporu(WSValueObjectBL<?> voBL, EvidenceType evidenceType, String evidenceName)
            throws WSBusinessException {
        overLicenci(voBL);

        // The licence check runs first, so an unlicensed project gets PaymentRequiredException
        // even for an unsupported evidence.
        if (PeppolExport.jePodporovana(evidenceType)) {
            return;
        }
        throw new LocalizedBusinessException("peppolEvidenceNepodporovana",
                "Formát Peppol není pro evidenci '%p' podporován.",
                new Object[]{evidenceName});
    }

    static WSValueObject vyberJedinyDoklad(Iterator<? extends WSValueObject> voList,
                                           WSValueObjectBL<?> voBL,
                                           EvidenceType evidenceType,
                                           String evidenceName) throws WSBusinessException {
        overPodporu(voBL, evidenceType, evidenceName);

        // Zero items give the ZADNY_DOKLAD error and more than one gives VICE_DOKLADU; only the
        // second item is read to detect this, so with three documents just two are consumed.
        if (!voList.hasNext()) {
            throw chyba(PeppolExport.ZADNY_DOKLAD);
        }
        WSValueObject vo = voList.next();
        if (voList.hasNext()) {
            throw chyba(PeppolExport.VICE_DOKLADU);
        }

        return vo;
    }

    static FileResult exportDokladu(WSValueObjectBL<?> voBL,
                                    WSValueObject vo,
                                    EvidenceType evidenceType,
                                    String evidenceName,
                                    String langCode) throws WSBusinessException {
        overPodporu(voBL, evidenceType, evidenceName);

        String ubl;
        try {
            // A document that PeppolExport refuses to convert raises OdmitnutiException, whose
            // Posudek is turned into the localized error.
            ubl = PeppolExport.ublDokladu(voBL, vo, evidenceType, evidenceName);
        } catch (PeppolExport.OdmitnutiException ex) {
            throw chyba(ex.getPosudek());
        }

        // The file name is the document's name for langCode plus the peppol suffix; the cast
        // requires vo to be a DoklFak.
        String nazev = IsDocHelper.getNazevSouboru((DoklFak) vo, voBL, langCode)
                + DataType.peppol.getSuffix();

        return new FileResult(nazev, DataType.peppol.getContentType(), ubl.getBytes(StandardCharsets.UTF_8));
    }

    static InputStream prelozOdmitnuti(InputStream vystup, EvidenceType evidenceType) throws IOException {
        // Up to 512 bytes are read to judge the header; IOUtils.read keeps reading until the
        // buffer is full or the stream ends, so precteno is below 512 only for shorter output.
        byte[] zacatek = new byte[512];
        int precteno;
        try {
            precteno = IOUtils.read(vystup, zacatek);
        } catch (IOException ex) {
            // The stream is closed on each failure path in this method; on success it is passed on
            // inside the returned stream.
            vystup.close();
            throw ex;
        }

        // Only the bytes actually read are decoded; a multi-byte UTF-8 character cut off at byte
        // 512 decodes to a replacement character.
        PeppolExport.Posudek posudek = PeppolExport.posudekHlavicky(new String(zacatek, 0, precteno, StandardCharsets.UTF_8), evidenceType);
        if (posudek.jeUbl()) {
            // The consumed head is placed back in front of the rest, so the caller reads the
            // complete original stream.
            return new SequenceInputStream(new ByteArrayInputStream(zacatek, 0, precteno), vystup);
        }
        vystup.close();
        throw chyba(posudek);
    }

    /**
     * Builds the exception from the Posudek's message key and fallback text, with no message
     * arguments.
     */
    private static LocalizedBusinessException chyba(PeppolExport.Posudek posudek) {
        return new LocalizedBusinessException(posudek.getMessageKey(), posudek.getFallback(), new Object[0]);
    }
}
