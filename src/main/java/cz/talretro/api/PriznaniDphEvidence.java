/*
 * Declares the virtual evidence of VAT returns. One group of methods answers questions for the
 * current request: the legislation in force, the states on offer, the default coefficient and
 * report, and the code of a tax period. The other group builds the return as a file or loads its
 * form data, and can throw WSBusinessException. Every method takes the RequestContext of the
 * caller.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.List;

/**
 * Virtualni evidence priznani k DPH.
 */
public interface PriznaniDphEvidence {
    boolean jeSlovenskaLegislativa(RequestContext requestContext);

    boolean jeSvycarskaLegislativa(RequestContext requestContext);

    List<String> getDostupneStaty(RequestContext requestContext);

    Double vychoziKoeficient(RequestContext requestContext);

    ReportDescriptor vychoziReport(RequestContext requestContext);

    /**
     * The year is given with a month or a quarter, both as nullable Integers, and the result is
     * the period code as a String.
     */
    String kodZdanovacihoObdobi(Integer rok, Integer mesic, Integer ctvrtleti, RequestContext requestContext);

    FileResult priznaniDph(Integer rok, Integer mesic, Integer ctvrtleti, Double koeficient,
            Double vyporadaciKoeficient, Double zmenaOdpoctu, String kodZdanObd, String druh, Integer dodatecneOproti,
            String datumZjisteni, String duvodyProDodatecne, String stat, double danKUhrade, boolean splneniPodminek,
            boolean ulozit, boolean asXml, String reportName, String reportLang, RequestContext requestContext)
            throws WSBusinessException;

    /**
     * Takes the request context first, unlike the other methods, and then the same year, month and
     * quarter as the other period methods.
     */
    FormData priznaniDphFormData(RequestContext requestContext, Integer rok, Integer mesic, Integer ctvrtleti)
            throws WSBusinessException;
}
