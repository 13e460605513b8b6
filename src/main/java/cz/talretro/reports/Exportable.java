package cz.talretro.reports;

import cz.talretro.api.DocumentReport;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSValueObject;

import java.util.List;

/**
 * Sestava pripravena k tisku: ma sva data a svuj popis a vytvori z nich dokument PDF.
 */
public interface Exportable {

    /**
     * @return popis sestavy, podle ktere se tiskne
     */
    WSReportDescriptor getReportDescriptor();

    /**
     * @param data zaznamy, ktere se maji tisknout
     */
    void setData(List<? extends WSValueObject> data);

    /**
     * @return PDF sestavy s jejimi daty
     * @throws WSBusinessException kdyz dokument nelze vytvorit
     */
    DocumentReport getDocumentReport() throws WSBusinessException;

    /**
     * Vlozi do PDF jako prilohu soubor ISDOC kazdeho tisteneho zaznamu, pro ktery jej generator vytvori.
     *
     * @param report vytvorene PDF
     * @param generator tvorba ISDOC jednoho zaznamu
     * @param signer podepisovac ISDOC; {@code null} = nepodepisovat
     * @return PDF s prilohami, nebo {@code report}, kdyz zadny ISDOC nevznikl
     * @throws WSBusinessException kdyz ISDOC nelze vytvorit nebo vlozit
     */
    DocumentReport attachIsdocIfNeeded(DocumentReport report, IsdocGenerator generator, PdfSigner signer)
            throws WSBusinessException;

    /**
     * Tvorba souboru ISDOC k jednomu zaznamu.
     */
    @FunctionalInterface
    interface IsdocGenerator {

        /**
         * @return obsah ISDOC; {@code null}, kdyz se k zaznamu ISDOC neprilozi
         */
        byte[] generate(WSValueObjectBL voBL, WSValueObject vo, PdfSigner signer) throws WSBusinessException;
    }
}
