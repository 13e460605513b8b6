/*
 * Feeds the query parameters of the tax listings into their evidence helpers before a listing
 * runs, and serves the tax actions that are not plain listings. beforeListing picks the helper by
 * its runtime type and sets period, country or flag values on it. call first tries a virtual
 * evidence resolved from the path for the two form-data GETs, then the tax-record report and
 * recalculation, then the two VAT correction generators. Anything else yields null. Parameter
 * parsing and writing go through the methods inherited from JobResource.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.HlaseniEvidence;
import cz.talretro.api.PriznaniDphEvidence;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.server.CompanyContextImpl;
import cz.talretro.server.KonVykDphEvidenceHelper;
import cz.talretro.server.KonVykDphVirtualEvidenceHelper;
import cz.talretro.server.NeuhrazenePoSplatnosti2EvidenceHelper;
import cz.talretro.server.NeuhrazenePoSplatnostiAbstractEvidenceHelper;
import cz.talretro.server.NeuhrazenePoSplatnostiEvidenceHelper;
import cz.talretro.server.PrehledZamestnancuEvidenceHelper;
import cz.talretro.server.StatDphEvidenceHelper;
import cz.talretro.server.VirtualEvidenceImplMapping;
import cz.talretro.server.VykazDanoveEvidenceHelper;
import cz.talretro.service.WSBusinessException;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Group C of ROUTES.md, the tax part: the parameters of the listings of the control statement
 * ({@code kontrolni-hlaseni-dph?rok=&mesic=|ctvrtleti=&stat=}), the EC sales list
 * ({@code souhrnne-hlaseni-dph}), the VAT states ({@code stat-dph?date=&typPohybu=}), the unpaid
 * invoices after their due date ({@code neuhrazene-po-splatnosti[-2]?year=&month=|quarter=}) and
 * the employees' overview ({@code prehled-zamestnancu?mesicOd=&mesicDo=}) (R1); the report and the
 * recalculation of the tax records, the VAT correction documents of the unpaid invoices and the
 * form data of the VAT return and the control statement
 * ({@code priznani-dph/priznani-dph-form-data}, {@code kontrolni-hlaseni/kontrolni-hlaseni-form-data}) (R2).
 */
class TaxResource extends JobResource {

    /**
     * The query map is handed to the superclass, whose accessors read every parameter used here.
     */
    TaxResource(MultivaluedMap<String, String> query) {
        super(query);
    }

    /**
     * Runs before the listing itself, so the helper's state set here decides which rows the
     * listing returns.
     */
    @Override
    void beforeListing(Job job) throws WSBusinessException {
        // Kept apart from the else-if chain below, so a helper that is also one of those types
        // gets both sets of parameters.
        if (job.evidence instanceof HlaseniEvidence) {
            HlaseniEvidence hlaseni = (HlaseniEvidence) job.evidence;
            // The period is set only when at least one of rok, mesic or ctvrtleti is given,
            // leaving the helper's own period otherwise; stat is set either way, possibly to null.
            if (integer("rok") != null || integer("mesic") != null || integer("ctvrtleti") != null) {
                hlaseni.setObdobiCtvrtleti(integer("rok"), integer("ctvrtleti"), integer("mesic"), job.rc);
            }
            hlaseni.setStat(text("stat"), job.rc);
        }
        // In this chain only the first matching type is configured.
        if (job.evidence instanceof KonVykDphEvidenceHelper) {
            ((KonVykDphEvidenceHelper) job.evidence).setShowNuloveRadky(bool("clenKonVykNull"), job.rc);
            ((KonVykDphEvidenceHelper) job.evidence).setShowPrilisDlouheCisDosSk(bool("kodSkTooLong"), job.rc);
        } else if (job.evidence instanceof StatDphEvidenceHelper && (text("date") != null || text("typPohybu") != null)) {
            ((StatDphEvidenceHelper) job.evidence).initBL(text("date"), text("typPohybu"), job.rc);
        } else if (job.evidence instanceof NeuhrazenePoSplatnostiAbstractEvidenceHelper) {
            // Year, month and quarter must all be stored before calculateDates, which derives the
            // date range from them; calling it first would use stale values.
            NeuhrazenePoSplatnostiAbstractEvidenceHelper ev = (NeuhrazenePoSplatnostiAbstractEvidenceHelper) job.evidence;
            ev.setYear(text("year"), job.rc);
            ev.setMonth(text("month"), job.rc);
            ev.setQuarter(text("quarter"), job.rc);
            ev.calculateDates(job.rc);
        } else if (job.evidence instanceof PrehledZamestnancuEvidenceHelper) {
            PrehledZamestnancuEvidenceHelper ev = (PrehledZamestnancuEvidenceHelper) job.evidence;
            // A missing mesicOd or mesicDo falls back to the helper's own default, so either bound
            // may be given alone.
            ev.init(integer("mesicOd") != null ? integer("mesicOd") : ev.getDefaultMesicOd(),
                    integer("mesicDo") != null ? integer("mesicDo") : ev.getDefaultMesicDo(), job.rc);
        }
    }

    /**
     * Returns the written response of the first route that matches the evidence type, HTTP method
     * and id; null means no route here matched.
     */
    @Override
    Response call(Job job) throws WSBusinessException {
        // A virtual evidence is looked up only for a GET without a resolved evidence; for other
        // requests virtual stays null and the first two branches cannot match.
        Object virtual = job.evidence == null && "GET".equals(job.method)
                ? VirtualEvidenceImplMapping.getInstanceFor(job.path, (CompanyContextImpl) job.rc.getCompanyContext()) : null;
        // The form data of the VAT return takes the period from rok and mesic or ctvrtleti; the
        // control statement's form data takes no parameters.
        if (virtual instanceof PriznaniDphEvidence && "priznani-dph-form-data".equals(job.id)) {
            return job.write(((PriznaniDphEvidence) virtual).priznaniDphFormData(job.rc, integer("rok"), integer("mesic"),
                    integer("ctvrtleti")));
        } else if (virtual instanceof KonVykDphVirtualEvidenceHelper && "kontrolni-hlaseni-form-data".equals(job.id)) {
            return job.write(((KonVykDphVirtualEvidenceHelper) virtual).kontrolniHlaseniFormData(job.rc));
        } else if (job.evidence instanceof VykazDanoveEvidenceHelper) {
            VykazDanoveEvidenceHelper ev = (VykazDanoveEvidenceHelper) job.evidence;
            if (job.is("GET", "vykaz-danove-evidence")) {
                // When datumOd or datumDo is missing, each bound falls back separately to the
                // helper's default accounting dates.
                return job.write(ev.vykazDanoveEvidence(date("datumOd") != null ? date("datumOd") : ev.vychoziDatUctoOd(),
                        date("datumDo") != null ? date("datumDo") : ev.vychoziDatUctoDo(), job.rc, LocaleResolver.getLocale(null)));
            } else if (job.is("POST", "prepocet-dan-evid")) {
                // dryRun is passed through to the recalculation, and the response carries no
                // result value.
                ev.prepocetDanEvid(job.ra, text("ucetniObdobi"), flag("dryRun"));
                return job.write(null);
            }
        } else if (job.evidence instanceof NeuhrazenePoSplatnostiEvidenceHelper && job.is("POST", "generuj-neuhr-fak-vraceni-dph")) {
            // Only zdrojFakId goes through required; month, quarter, year and koeficient may be
            // absent and are passed as null.
            return job.write(((NeuhrazenePoSplatnostiEvidenceHelper) job.evidence).generujNeuhrFakVraceniDph(
                    required(longValue("zdrojFakId"), "zdrojFakId"), integer("mesic"), integer("ctvrtleti"),
                    integer("rok"), decimal("koeficient"), job.ra));
        } else if (job.evidence instanceof NeuhrazenePoSplatnosti2EvidenceHelper
                && job.is("POST", "generuj-neuhr-fak-uplatneni-dph")) {
            // Same as the branch above, with an optional uhradaId of the payment in addition.
            return job.write(((NeuhrazenePoSplatnosti2EvidenceHelper) job.evidence).generujNeuhrFakUplatneniDph(
                    required(longValue("zdrojFakId"), "zdrojFakId"), longValue("uhradaId"), integer("mesic"),
                    integer("ctvrtleti"), integer("rok"), decimal("koeficient"), job.ra));
        }
        // Reached also for a tax-record evidence whose method and id match neither of its two
        // routes.
        return null;
    }
}
