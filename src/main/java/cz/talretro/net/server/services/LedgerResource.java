/*
 * Configures the ledger listing helpers from the query before their listing, and runs the jobs of
 * accounting periods, account balances and financial statements. beforeListing tests the evidence
 * against an instanceof chain in which only the first matching branch runs; each branch passes the
 * query parameters to the helper's setters or init method, mostly only when they are present, so
 * the helper's defaults stay otherwise. Parse failures inside the helpers are reported as
 * IllegalParameterFormatException with a sample value, and unknown enum or flag values as
 * UnsupportedParameterValueException. call dispatches on evidence type, method and segment, and
 * returns null for anything else.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.Evidence;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SestavaEvidence.SestavaType;
import cz.talretro.api.StavZauctovani;
import cz.talretro.net.server.http.error.IllegalParameterFormatException;
import cz.talretro.net.server.http.error.UnsupportedParameterValueException;
import cz.talretro.server.AnalyzaNakupuProdejeEvidenceHelper;
import cz.talretro.server.AnalyzaZakazkyEvidenceHelper;
import cz.talretro.server.CenyViewEvidenceHelper;
import cz.talretro.server.ObratPolozkaViewEvidenceHelper;
import cz.talretro.server.ObratovaPredvahaEvidenceHelper;
import cz.talretro.server.PoSplatnostiEvidenceHelper;
import cz.talretro.server.PohybNaUctechEvidenceHelper;
import cz.talretro.server.SaldoEvidenceHelper;
import cz.talretro.server.SaldoKdatuEvidenceHelper;
import cz.talretro.server.SestavaEvidenceHelper;
import cz.talretro.server.StavSkladuKDatuEvidenceHelper;
import cz.talretro.server.StavyUctuEvidenceHelper;
import cz.talretro.server.UcetniDenikEvidenceHelper;
import cz.talretro.server.UcetniDenikZjednodusenyEvidenceHelper;
import cz.talretro.server.UcetniObdobiEvidenceHelper;
import cz.talretro.service.WSBusinessException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Group C of ROUTES.md, the ledger: the parameters of the ledger listings (R1, e.g.
 * {@code GET obratova-predvaha?ucetniObdobi=2026&koncovyMesicRok=4/2026&pocetMesicu=2},
 * {@code GET saldo?stavUhrady=neuhrazeno}, {@code GET ucetni-denik?stavZauctovani=true}) and the
 * jobs of the accounting periods ({@code POST ucetni-obdobi/uzavri-ucetni-obdobi}), of the
 * balances ({@code POST stav-uctu/prepocet-uctu}) and of the financial statements
 * ({@code GET sestava/sestava-form-data}).
 */
class LedgerResource extends JobResource {

    LedgerResource(MultivaluedMap<String, String> query) {
        super(query);
    }

    @Override
    void beforeListing(Job job) throws WSBusinessException {
        Evidence ev = job.evidence;
        RequestContext rc = job.rc;
        if (ev instanceof ObratovaPredvahaEvidenceHelper) {
            ObratovaPredvahaEvidenceHelper h = (ObratovaPredvahaEvidenceHelper) ev;
            // The period is set only when given, so the helper keeps its own period otherwise.
            if (text("ucetniObdobi") != null) {
                h.setUcetniObdobi(text("ucetniObdobi"), rc);
            }
            // Giving either parameter makes both required. A value the helper cannot split or
            // parse surfaces as NumberFormatException or ArrayIndexOutOfBoundsException, and is
            // reported as a format error with the sample 4/2026, 3.
            if (text("koncovyMesicRok") != null || text("pocetMesicu") != null) {
                try {
                    h.setObdobiObratu(required(text("koncovyMesicRok"), "koncovyMesicRok"),
                            required(text("pocetMesicu"), "pocetMesicu"), rc);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    throw new IllegalParameterFormatException("koncovyMesicRok, pocetMesicu", new String[] {"4/2026, 3"});
                }
            }
            // An empty list stands for an absent parameter, so the setter is not called.
            if (!list("strediska").isEmpty()) {
                h.setStrediska(list("strediska"), rc);
            }
            if (!list("meny").isEmpty()) {
                h.setMeny(list("meny"), rc);
            }
            // The text filter and the account list go to the helper together, and either one may
            // be absent.
            if (text("filtrUcty") != null || !list("ucty").isEmpty()) {
                h.setUcty(text("filtrUcty"), list("ucty"), rc);
            }
        } else if (ev instanceof StavyUctuEvidenceHelper) {
            stavyUctu((StavyUctuEvidenceHelper) ev, job);
        } else if (ev instanceof AnalyzaZakazkyEvidenceHelper) {
            AnalyzaZakazkyEvidenceHelper h = (AnalyzaZakazkyEvidenceHelper) ev;
            // Either end of the range alone is enough to set the filter.
            if (text("uctovaniOd") != null || text("uctovaniDo") != null) {
                h.setFiltrDatumUctovani(text("uctovaniOd"), text("uctovaniDo"), rc);
            }
            if (!list("strediska").isEmpty()) {
                h.setStrediska(list("strediska"), rc);
            }
            if (!list("zakazky").isEmpty()) {
                h.setZakazky(list("zakazky"), rc);
            }
            if (!list("cinnosti").isEmpty()) {
                h.setCinnosti(list("cinnosti"), rc);
            }
        } else if (ev instanceof AnalyzaNakupuProdejeEvidenceHelper && text("analyzovat") != null) {
            AnalyzaNakupuProdejeEvidenceHelper h = (AnalyzaNakupuProdejeEvidenceHelper) ev;
            h.init(text("analyzovat"), text("clenit"), date("datumOd"), date("datumDo"),
                    text("datumyUcetne") != null ? flag("datumyUcetne") : h.getDefaultDatumyUcetne(),
                    query.get("strediskaStr"), text("firmaStr"), text("cenikStr"),
                    text("nekatalogovePolozky") != null ? flag("nekatalogovePolozky") : h.getDefaultNekatalogovePolozky(),
                    text("neucetniDoklady") != null ? flag("neucetniDoklady") : h.getDefaultNeucetniDoklady(),
                    text("mesicniSumace") != null ? flag("mesicniSumace") : h.getDefaultMesicniSumace(), rc);
        } else if (ev instanceof PoSplatnostiEvidenceHelper) {
            // Without a record, the branch for this helper sets its parameters through
            // poSplatnosti.
            poSplatnosti((PoSplatnostiEvidenceHelper) ev, rc);
        } else if (ev instanceof SaldoEvidenceHelper) {
            // Every saldo listing goes through saldo, which always calls initBL.
            saldo((SaldoEvidenceHelper) ev, rc);
        } else if (ev instanceof SaldoKdatuEvidenceHelper
                && (text("datum") != null || !list("moduly").isEmpty() || text("dleUcto") != null)) {
            ((SaldoKdatuEvidenceHelper) ev).initBL(required(text("datum"), "datum"),
                    list("moduly").isEmpty() ? null : list("moduly"), bool("dleUcto"), rc);
        } else if (ev instanceof UcetniDenikZjednodusenyEvidenceHelper) {
            ((UcetniDenikZjednodusenyEvidenceHelper) ev).setStavZauctovani(stavZauctovani());
            ((UcetniDenikZjednodusenyEvidenceHelper) ev).initSql(rc);
        } else if (ev instanceof UcetniDenikEvidenceHelper) {
            ((UcetniDenikEvidenceHelper) ev).setStavZauctovani(stavZauctovani());
            ((UcetniDenikEvidenceHelper) ev).initSql(rc);
        } else if (ev instanceof PohybNaUctechEvidenceHelper) {
            ((PohybNaUctechEvidenceHelper) ev).setStavZauctovani(stavZauctovani());
            ((PohybNaUctechEvidenceHelper) ev).initSql(rc);
        } else if (ev instanceof ObratPolozkaViewEvidenceHelper) {
            ((ObratPolozkaViewEvidenceHelper) ev).initSql(rc);
        } else if (ev instanceof StavSkladuKDatuEvidenceHelper && text("skladStr") != null) {
            StavSkladuKDatuEvidenceHelper h = (StavSkladuKDatuEvidenceHelper) ev;
            // An absent date falls back to the helper's default date; the helper is initialized
            // only when skladStr is given.
            h.init(date("datum") != null ? date("datum") : h.getVychoziDatum(), text("skladStr"), rc);
        } else if (ev instanceof CenyViewEvidenceHelper) {
            CenyViewEvidenceHelper h = (CenyViewEvidenceHelper) ev;
            // All three are set on every listing, so an absent parameter sets null.
            h.setDate(date("date"));
            h.setCurrency(text("currency"));
            h.setCentre(text("centre"));
        }
    }

    private void stavyUctu(StavyUctuEvidenceHelper h, Job job) throws WSBusinessException {
        RequestContext rc = job.rc;
        // ucetniObdobi wins over idUcetniObdobi when both are given.
        if (text("ucetniObdobi") != null) {
            h.setUcetniObdobi(text("ucetniObdobi"), job.uriInfo, rc);
        } else if (text("idUcetniObdobi") != null) {
            h.setIdUcetniObdobi(text("idUcetniObdobi"), job.uriInfo, rc);
        }
        if (text("filtrUcty") != null || !list("ucty").isEmpty()) {
            h.setUcty(text("filtrUcty"), list("ucty"), rc);
        }
        if (text("danove") != null) {
            h.setUctyDanove(flag("danove"), rc);
        }
        if (text("mesic") != null) {
            h.setMesicVykazuHospodareni(text("mesic"), rc);
        }
        if (!list("strediska").isEmpty()) {
            h.setStrediska(list("strediska"), rc);
        }
        if (!list("cinnosti").isEmpty()) {
            h.setCinnosti(list("cinnosti"), rc);
        }
        if (!list("meny").isEmpty()) {
            h.setMeny(list("meny"), rc);
        }
        // Both grouping options are set on every listing, including when the parameters are
        // absent.
        h.setGroupByStredisko(flag("groupByStredisko"), rc);
        h.setGroupByCinnost(flag("groupByCinnost"), rc);
    }

    private void poSplatnosti(PoSplatnostiEvidenceHelper h, RequestContext rc) throws WSBusinessException {
        if (text("datumVypoctu") != null) {
            h.setDatumVypoctu(text("datumVypoctu"), rc);
        }
        if (!list("moduly").isEmpty()) {
            h.setModuly(list("moduly"), rc);
        }
        // All six keys rozmezi1 to rozmezi6 are put, with null for the absent ones, so the helper
        // always receives the full set.
        Map<String, String> rozmezi = new HashMap<>();
        for (int i = 1; i <= 6; i++) {
            rozmezi.put("rozmezi" + i, text("rozmezi" + i));
        }
        try {
            // A limit that is not a number is reported as a format error with the sample values 15
            // and 30.
            h.setRozmezi(rozmezi, rc);
        } catch (NumberFormatException e) {
            throw new IllegalParameterFormatException("rozmezi1..rozmezi6", new String[] {"15", "30"});
        }
    }

    /**
     * Saldo always restricts its movements to the saldo accounts (initBL); parameters named as the
     * setters' parameters, the date and amount ranges as the helper's fields.
     */
    private void saldo(SaldoEvidenceHelper h, RequestContext rc) throws WSBusinessException {
        // Every filter is set unconditionally, so absent parameters set null or an empty list.
        // initBL comes last, after all the filters, and some query names differ from the setters,
        // such as uctyFilter for setFiltrUcty.
        h.setStavUhrady(text("stavUhrady"));
        h.setFiltrUcty(text("uctyFilter"));
        h.setFiltrProtiucty(text("protiuctyFilter"));
        h.setFiltrDatumUctovani(text("datumUctovaniOd"), text("datumUctovaniDo"));
        h.setFiltrDatumVystaveni(text("datumVystaveniOd"), text("datumVystaveniDo"));
        h.setFiltrModuly(list("moduly"));
        h.setFiltrCastkaMD(decimal("castkaMDOd"), decimal("castkaMDDo"));
        h.setFiltrCastkaMDMen(decimal("castkaMDMenOd"), decimal("castkaMDMenDo"));
        h.setFiltrCastkaDal(decimal("castkaDalOd"), decimal("castkaDalDo"));
        h.setFiltrCastkaDalMen(decimal("castkaDalMenOd"), decimal("castkaDalMenDo"));
        h.setFiltrStrediska(list("strediska"));
        h.setFiltrZakazky(list("zakazky"));
        h.setFiltrFirmy(list("firmy"));
        h.setStavZauctovani(stavZauctovani());
        h.setFiltrPopis(text("popis"));
        h.setFiltrCisloDokladu(text("cisloDokladu"));
        h.setFiltrVarSymbol(text("varSymbol"));
        h.setFiltrParSymbol(text("parSymbol"));
        h.initBL(rc);
    }

    /**
     * @return the posting state of {@code stavZauctovani=true|false}, null when left out
     */
    private StavZauctovani stavZauctovani() {
        String stav = text("stavZauctovani");
        // Only the exact strings true and false are accepted, so TRUE or yes is rejected because
        // the comparison is case-sensitive.
        if (stav != null && !"true".equals(stav) && !"false".equals(stav)) {
            throw new UnsupportedParameterValueException("stavZauctovani", new Object[] {true, false});
        }
        // An absent parameter gives null, which the setters receive as is.
        return stav == null ? null : new StavZauctovani(flag("stavZauctovani"));
    }

    @Override
    Response call(Job job) throws WSBusinessException {
        RequestContext rc = job.rc;
        // Period jobs run only on the evidence itself; with a record id, or with an unmatched
        // segment, the method ends with null.
        if (job.evidence instanceof UcetniObdobiEvidenceHelper && job.recordId == null) {
            UcetniObdobiEvidenceHelper h = (UcetniObdobiEvidenceHelper) job.evidence;
            if (job.is("POST", "uzavri-ucetni-obdobi")) {
                return uzavri(h, job);
            } else if (job.is("GET", "meny-bez-kurzu")) {
                return job.write(h.getMenyBezKurzu(text("ucetniObdobi"), rc));
            } else if (job.is("GET", "meny-pro-preceneni")) {
                return job.write(h.getMenyProPreceneni(text("ucetniObdobi"), rc));
            } else if (job.is("GET", "check-zaokrouhleni-fav-obp")) {
                return job.write(h.checkZaokrouhleniFavObp(rc));
            }
        } else if (job.evidence instanceof StavyUctuEvidenceHelper && job.is("POST", "prepocet-uctu")) {
            ((StavyUctuEvidenceHelper) job.evidence).prepocetUctu(job.ra, text("ucetniObdobi"), flag("dryRun"));
            // The recalculation answers 200 with no body; dryRun is passed through as a flag.
            return job.write(null);
        } else if (job.evidence instanceof SestavaEvidenceHelper && job.is("GET", "sestava-form-data")) {
            SestavaType type;
            try {
                // The type must spell an enum constant exactly, because valueOf is case-sensitive.
                // An absent type gives null, and an unknown one is rejected with the list of
                // allowed values.
                type = text("type") == null ? null : SestavaType.valueOf(text("type"));
            } catch (IllegalArgumentException e) {
                throw new UnsupportedParameterValueException("type", SestavaType.values());
            }
            return job.write(((SestavaEvidenceHelper) job.evidence).sestavaFormData(rc, type, integer("rok")));
        }
        return null;
    }

    /**
     * The closing of a period; rates as {@code kurz[EUR]=25.1&kurzMnozstvi[EUR]=1}. With double
     * entry the four accounts are required.
     */
    private Response uzavri(UcetniObdobiEvidenceHelper h, Job job) throws WSBusinessException {
        // With double entry, the four accounts (opening, closing, transfer and result) become
        // required; otherwise each is passed as given, possibly null.
        boolean ucto = h.isUcto(job.rc);
        // The arguments follow the helper's parameter order, and kurz and kurzMnozstvi are read as
        // maps keyed by currency, such as kurz[EUR].
        h.uzavriUcetniObdobi(text("ucetniObdobi"), ucet("ucetOtv", ucto), ucet("ucetZav", ucto), ucet("ucetPre", ucto),
                ucet("ucetVys", ucto), bool("preceneniNeuhrDokl"), bool("preceneniBanAPok"), map("kurz"), map("kurzMnozstvi"),
                bool("prevodSkladu"), bool("vynechatNulove"), integer("dnyBezPohybu"), bool("zrusitStare"),
                text("typDokl"), bool("vynechatBspSChybnouMenou"), job.rc);
        return job.write(null);
    }

    private String ucet(String name, boolean required) {
        // With required false, an absent account is passed on as null.
        return required ? required(text(name), name) : text(name);
    }
}
