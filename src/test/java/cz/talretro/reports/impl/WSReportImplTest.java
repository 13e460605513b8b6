/*
 * Exports two Polozka records to PDF through WSReportImpl with a summed list descriptor, then
 * reads the PDF text back with PDFBox. The business logic is a dynamic proxy that answers a fixed
 * set of method names; any other call throws UnsupportedOperationException naming the method. The
 * proxy supplies the visible property names, their titles and the evidence title, and the records
 * supply the values. Together these produce the sections, the sum line and the document title that
 * the test checks.
 */
package cz.talretro.reports.impl;

import cz.talretro.api.DocumentReport;
import cz.talretro.config.WSBundle;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.impl.WSReportAdapterImpl;
import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;
import cz.talretro.vo.WSRelation;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * PDF dvou zaznamu podle sumovane sestavy: kazdy zaznam ma oddil se svymi hodnotami, na konci soucet.
 */
class WSReportImplTest {

    /**
     * Its getters match the visible property names kod, nazev and castka that the proxy returns.
     */
    public static class Polozka extends WSAbstractValueObject implements WSKodable {
        private final String kod;
        private final String nazev;
        private final BigDecimal castka;

        Polozka(String kod, String nazev, BigDecimal castka) {
            this.kod = kod;
            this.nazev = nazev;
            this.castka = castka;
        }

        @Override
        public String getKod() {
            return kod;
        }

        public String getNazev() {
            return nazev;
        }

        public BigDecimal getCastka() {
            return castka;
        }
    }

    /** Business logika jen s tim, co sestava cte: viditelne vlastnosti, jejich nazvy, nazev evidence. */
    private static WSValueObjectBL<?> logika() {
        // The lambda must hand the proxy itself to WSReportAdapterImpl, so a one-element array
        // holds it and is filled after creation.
        WSValueObjectBL<?>[] bl = new WSValueObjectBL<?>[1];
        bl[0] = (WSValueObjectBL<?>) Proxy.newProxyInstance(WSValueObjectBL.class.getClassLoader(),
                new Class<?>[]{WSValueObjectBL.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getVisibleProperties": return new String[]{"kod", "nazev", "castka"};
                        case "getVisibleRelations": return new WSRelation[0];
                        // Every property title is "Pole " plus its name, which is why the text
                        // contains "Pole nazev: Alfa".
                        case "getPropertyTitle": return "Pole " + args[0];
                        case "getBeanResourceKey": return "polozkaTest";
                        case "getVoTitle": return "Položky";
                        case "getCurrentLegislationCountryCode": return "CZ";
                        case "getBundle": return WSBundle.getDefaultBundle();
                        case "createReportAdapter": return new WSReportAdapterImpl(bl[0]);
                        // Throwing here makes any call outside the list fail the test at once
                        // instead of returning null.
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
        return bl[0];
    }

    @Test
    void pdfObsahujeZaznamyASoucet() throws Exception {
        WSReportImpl report = new WSReportImpl();
        report.setDataBL(logika());
        // With cs the amounts use a decimal comma, as in "30,75".
        report.setLocaleCode("cs");
        report.setData(List.of(new Polozka("P-1", "Alfa", new BigDecimal("10.50")),
                new Polozka("P-2", "Beta", new BigDecimal("20.25"))));
        WSReportDescriptor seznam = new WSReportDescriptor("adresar", WSReportHelper.SEZNAM, "Seznam");
        // Summing adds the total line: 10.50 + 20.25 = 30.75.
        seznam.setSumovana(true);

        DocumentReport pdf = report.exportToPdf(seznam);

        // The title joins the evidence title and the descriptor name with " - ".
        assertEquals("Položky - Seznam", pdf.getTitle());
        try (PDDocument doc = Loader.loadPDF(pdf.getData())) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("P-1") && text.contains("Pole nazev: Alfa"), text);
            assertTrue(text.contains("P-2") && text.contains("Pole nazev: Beta"), text);
            assertTrue(text.contains("Pole castka: 30,75"), text);
        }
    }
}
