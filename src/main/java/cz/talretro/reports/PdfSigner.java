package cz.talretro.reports;

/**
 * Podepisuje vystupni PDF elektronickym podpisem (napr. certifikatem ulozenym na serveru).
 */
public interface PdfSigner {

    /**
     * @param pdf obsah PDF
     * @return podepsane PDF; {@code null}, kdyz se podepsat nepodarilo
     */
    byte[] signPdf(byte[] pdf);
}
