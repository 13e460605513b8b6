/*
 * Runs one job on a document, money or stock evidence: the helper of the request, together with
 * the job's HTTP method and segment, picks the business call to make, and a null response means no
 * route here matched. The call method tries bank and cash pairing, receipt posting and invoice
 * routes first, then the generic document routes for any DokladEvidenceHelper, then, for POST
 * only, contracts, inventories with a record, payslips, and last the warehouse and price helpers.
 * Each route reads its options from the query through the inherited accessors (text, flag,
 * integer, decimal, list, map), calls the helper with the job's ra or rc context, and answers
 * through job.write. Checked exceptions other than WSBusinessException are wrapped into one, so
 * callers only ever see WSBusinessException or unchecked exceptions.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.BankaPokladnaEvidence.StavSparovani;
import cz.talretro.api.DataType;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.FileResult;
import cz.talretro.api.SimpleValue;
import cz.talretro.api.actions.ValorizujSmlouvy;
import cz.talretro.net.server.evidence.AktualMzdyEvidenceResource.AktualMzdyAsyncEventParameters;
import cz.talretro.server.AktualMzdyEvidenceHelper;
import cz.talretro.server.BankaPokladnaEvidenceHelper;
import cz.talretro.server.CenikEvidenceHelper;
import cz.talretro.server.CompanyContextImpl;
import cz.talretro.server.DokladEvidenceHelper;
import cz.talretro.server.FakturaEvidenceHelper;
import cz.talretro.server.InventuraEvidenceHelper;
import cz.talretro.server.ProdejkaEvidenceHelper;
import cz.talretro.server.SkladEvidenceHelper;
import cz.talretro.server.SkladKartaEvidenceHelper;
import cz.talretro.server.SkupZbozEvidenceHelper;
import cz.talretro.server.SmlouvaEvidenceHelper;
import cz.talretro.server.StromEvidenceHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.dok.impl.parovani.ParovaniUhradHelper;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.Doklad;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Group D of ROUTES.md, documents, money and stock: mail, payment QR and orders' feasibility of
 * every document ({@code POST faktura-vydana/{id}/odeslani-dokladu?recipients=}), cash payment,
 * ZDD links and advance deduction of invoices, pairing of bank and cash documents
 * ({@code POST banka/automaticke-parovani}, {@code POST banka/{id}/rucni-parovani}), posting of
 * receipts, invoices of contracts ({@code POST smlouva[/{id}]/generovani-faktur}), the warehouse,
 * the inventory, pricing and payslips. The filter of a job on several records is the record of the
 * URL or the WQL filter in parentheses ({@code cenik/spocti-ceny?filter=(kod begins 'A')}); a map
 * parameter is the repeated {@code name[key]=value} ({@code typPohledavky[code:KARTA]=code:PHL}).
 */
class DocumentJobsResource extends JobResource {

    /**
     * Hands the request's query parameters to JobResource, whose accessors the routes below read.
     */
    DocumentJobsResource(MultivaluedMap<String, String> query) {
        super(query);
    }

    @Override
    Response call(Job job) throws WSBusinessException {
        try {
            Object ev = job.evidence;
            // The order matters: these three helper-specific routes run before the generic
            // document routes, so if one of them returns null, a helper that is also a
            // DokladEvidenceHelper still reaches doklad. A receipt helper is matched here only for
            // POST zauctovat-prodejky.
            Response response = ev instanceof BankaPokladnaEvidenceHelper ? bankaPokladna(job, (BankaPokladnaEvidenceHelper) ev)
                    : ev instanceof ProdejkaEvidenceHelper && job.is("POST", "zauctovat-prodejky")
                    ? zauctovatProdejky(job, (ProdejkaEvidenceHelper) ev)
                    : ev instanceof FakturaEvidenceHelper ? faktura(job, (FakturaEvidenceHelper) ev) : null;
            if (response != null) {
                return response;
            } else if (ev instanceof DokladEvidenceHelper) {
                return doklad(job, (DokladEvidenceHelper) ev);
            } else if (!"POST".equals(job.method)) {
                return null;
            } else if (ev instanceof SmlouvaEvidenceHelper) {
                return smlouva(job, (SmlouvaEvidenceHelper) ev);
            } else if (ev instanceof InventuraEvidenceHelper && job.recordId != null) {
                return inventura(job, (InventuraEvidenceHelper) ev);
            } else if (ev instanceof AktualMzdyEvidenceHelper) {
                return mzdy(job, (AktualMzdyEvidenceHelper) ev);
            }
            // sklad checks the helper type and the segment itself, so any other helper gets null.
            return sklad(job, ev);
        } catch (WSBusinessException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new WSBusinessException(e.getMessage(), e);
        }
    }

    /**
     * Document routes shared by every DokladEvidenceHelper: mail, automatic mail, QR text and
     * image, and the recalculation of orders' feasibility. Routes that produce nothing answer with
     * an empty write, and an unknown route returns null.
     */
    private Response doklad(Job job, DokladEvidenceHelper ev) throws Exception {
        if (job.is("POST", "odeslani-dokladu")) {
            WSIdable doklad = job.record();
            List<String> recipients = list("recipients");
            String subject = text("subject");
            // An empty recipients list falls back to the document's default contact, and a missing
            // subject falls back to the helper's default subject; cc, content, template and
            // language are passed as given.
            ev.sendEmail(doklad, recipients.isEmpty() ? vychoziPrijemci(job, ev, doklad) : recipients, list("ccRecipients"),
                    subject != null ? subject : ev.vychoziPredmet(doklad, job.ra), text("content"), text("sablonaMail"),
                    text("reportLang"), job.ra);
        } else if (job.is("POST", "auto-send-emails")) {
            List<WSIdable> doklady = ev.findAutoSendable(job.ra);
            // A null list from the helper is treated as empty, so the loop simply sends nothing.
            for (WSIdable doklad : doklady != null ? doklady : List.<WSIdable>of()) {
                ev.autoSendEmail(doklad, job.ra);
            }
        } else if (job.is("GET", "doklad-qr-code")) {
            return job.write(ev.getDokladQRCode(job.record(), job.ra, flag("isCelkem")));
        } else if (job.is("GET", "generate-qr-image")) {
            // With a record, the QR text is computed from the document, honouring isCelkem.
            // Without one, it is the contents parameter. contents and size both go through
            // required before the PNG is drawn into memory.
            String contents = job.recordId != null ? ev.getDokladQRCode(job.record(), job.ra, flag("isCelkem")) : text("contents");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ev.generateQRImage(required(contents, "contents"), required(integer("size"), "size"), png);
            return job.write(new FileResult("qr.png", "image/png", png.toByteArray()));
        } else if (job.is("POST", "prepocitat-realizovatelnost")) {
            ev.prepocitatRealizovatelnost(job.ra, flag("dryRun"));
        } else {
            return null;
        }
        return job.write(null);
    }

    /**
     * @return the address of the document's default contact ({@code vychoziKontakt} among
     *         {@code emailyKontaktu}), else the company's address, else none
     */
    private static List<String> vychoziPrijemci(Job job, DokladEvidenceHelper ev, WSIdable doklad) throws WSBusinessException {
        // The default contact is matched against the keys of the contact addresses. If it is null
        // or matches no key, the company's address is used. For example, kontakt "7" with
        // addresses {3: a, 7: b} yields [b].
        String kontakt = ev.vychoziKontakt(doklad, job.ra);
        List<SimpleValue> emaily = ev.emailyKontaktu(doklad, job.ra);
        for (SimpleValue email : emaily != null ? emaily : List.<SimpleValue>of()) {
            if (email.key.equals(kontakt)) {
                return List.of(email.value);
            }
        }
        String firma = ev.vychoziEmailFirmy(doklad, job.ra);
        return firma != null ? List.of(firma) : List.of();
    }

    /**
     * Invoice routes need a record: GET zbyva-uhradit, and otherwise POST routes chosen by
     * segment. A missing record or an unknown segment returns null.
     */
    private Response faktura(Job job, FakturaEvidenceHelper ev) throws Exception {
        if (job.recordId == null) {
            return null;
        } else if (job.is("GET", "zbyva-uhradit")) {
            return job.write(ev.zbyvaUhradit(job.record(), job.ra));
        } else if (!"POST".equals(job.method)) {
            return null;
        }
        WSIdable faktura = job.record();
        switch (job.segment) {
            case "hotovostni-uhrada":
                Integer pokladna = integer("pokladnaId");
                Integer typ = integer("typPokladnihoPohybuId");
                Double castka = decimal("castka");
                Double kurz = decimal("kurzKoef");
                Double mnozstvi = decimal("kurzMnozstvi");
                // Each missing parameter gets a default. The cash register and the movement type
                // come from vychozi over the helper's proposals, the amount defaults to what is
                // left to pay, and kurzKoef and kurzMnozstvi default to 1. For example, a request
                // with only datumUhrady pays the whole remainder at rate 1 per 1.
                return job.write(ev.hotovostniUhrada(faktura,
                        pokladna != null ? pokladna : vychozi(ev.vychoziPokladnaProHotovostniUhradu(job.ra),
                                ev.pokladnyProHotovostniUhradu(faktura, job.ra), "pokladnaId"),
                        typ != null ? typ : vychozi(ev.vychoziTypDokladuProHotovostniUhradu(job.ra),
                                ev.typyDokladuProHotovostniUhradu(faktura, job.ra), "typPokladnihoPohybuId"),
                        castka != null ? castka : ev.zbyvaUhradit(faktura, job.ra), flag("kurzKDatuUhrady"),
                        kurz != null ? kurz : 1, mnozstvi != null ? mnozstvi : 1, date("datumUhrady"), job.ra));
            case "vytvor-vazbu-zdd":
                // Each ZDD step runs its lze check first, so a refused invoice is rejected before
                // anything changes.
                lze(ev.lzeVytvoritVazbuZDD(faktura, job.rc));
                // The answer is the keys of the map the helper returns, joined one per line.
                return job.write(String.join("\n", ev.vytvorVazbuZDD(faktura,
                        required(text("doklIntIdStr"), "doklIntIdStr"), job.rc).keySet()));
            case "zrus-vazbu-zdd":
                lze(ev.lzeZrusitVazbuZDD(faktura, job.rc));
                return job.write(ev.zrusVazbuZDD(faktura, job.rc));
            case "vytvor-odpocet-zalohy-or-zdd":
                lze(ev.lzeOdpocistZalohuOrZdd(faktura, job.rc));
                List<String> dane = list("castky");
                // The amounts array has at least four slots, and unsent slots are set to 0.0. For
                // example, castky=100&castky=50 gives [100.0, 50.0, 0.0, 0.0], while six values
                // give six slots.
                Double[] castky = new Double[Math.max(4, dane.size())];
                Arrays.fill(castky, 0.0);
                for (int i = 0; i < dane.size(); i++) {
                    castky[i] = Double.valueOf(dane.get(i));
                }
                ev.vytvorOdpocetZalohyOrZdd(faktura, required(text("doklFakId"), "doklFakId"), castky, job.rc);
                return job.write(null);
            default:
                return null;
        }
    }

    /**
     * Refuses a job with 400 and the message of its {@code lze*} check.
     */
    private static void lze(String nelze) throws WSBusinessException {
        // A null message from a lze check means the operation is allowed.
        if (nelze != null) {
            throw new WSBusinessException(nelze);
        }
    }

    /**
     * @return the id of the helper's default where it proposes it, else of the first record it proposes
     */
    private static int vychozi(WSIdable vychozi, List<? extends WSIdable> nabidka, String name) {
        // The helper's default wins only when its id is among the proposals. With proposals of ids
        // 3 and 5, a default of 5 gives 5, a default of 7 gives 3, and no proposals hands null to
        // required.
        WSIdable zvoleny = vychozi != null && nabidka.stream().anyMatch(n -> n.getId() == vychozi.getId()) ? vychozi
                : nabidka.isEmpty() ? null : nabidka.get(0);
        return required(zvoleny, name).getId();
    }

    private Response bankaPokladna(Job job, BankaPokladnaEvidenceHelper ev) throws Exception {
        // Both automatic pairings run over the URL's record or the filter parameter (see filter).
        // When neither is given, a null filter is passed.
        if (job.is("POST", "automaticke-parovani")) {
            return job.write(ev.automatickeParovani(job.ra, filter(job, "filter"), null, job.uriInfo, text("paromod"), text("obdobi"),
                    decimal("rozdilCastka"), text("rozdilZauctovat")));
        } else if (job.is("POST", "automaticke-parovani-pokrocile")) {
            ev.automatickeParovaniPokrocile(job.ra, filter(job, "filter"), null, job.uriInfo);
            return job.write(null);
        } else if (job.recordId == null) {
            return null;
        } else if (job.is("GET", "aktualni-stav")) {
            // The inner stav reads the pairing state for the page given by start and count, and
            // the outer stav turns it into the response map.
            return job.write(stav(stav(job, ev)));
        } else if (job.is("POST", "rucni-parovani")) {
            Map<Integer, Double> castky = new HashMap<>();
            // Each key of the map parameter is an invoice id, and its amount is read back through
            // the full parameter name. For example, uhrazeneFakCastky[12]=300 yields {12: 300.0}.
            for (String id : map("uhrazeneFakCastky").keySet()) {
                castky.put(parseInt("uhrazeneFakCastky", id), decimal("uhrazeneFakCastky[" + id + "]"));
            }
            // Only the paying document and the chosen amounts are filled in; the remaining
            // StavSparovani fields are zero or null.
            return job.write(ev.rucniParovani(new StavSparovani(job.record(), castky, 0, 0, null, null),
                    flag("zbytekZauctovat"), start(), count(), job.ra));
        } else if (job.is("POST", "vytvor-zdd")) {
            WSIdable uhrada = job.record();
            // The advances to settle decide the ZDD document type, and both of them decide the
            // number series.
            List<WSIdable> zalohy = ev.readZalohyProZdd(uhrada, job.rc);
            WSIdable typ = ev.readTypDoklZDD(zalohy, job.rc);
            List<WSIdable> zdds = ev.vytvorZDD(uhrada, zalohy, typ, ev.readRaduZDD(zalohy, typ, job.rc),
                    list("kodyZalohSClenenim"), flag("prenasetCisDosle"), job.rc);
            // The evidence used to write the created ZDDs is resolved from the form of the first
            // one, so this needs at least one created document; with an empty list, get(0) throws
            // IndexOutOfBoundsException.
            DokladBLImpl<?> bl = (DokladBLImpl<?>) ev.getVoBL(job.rc);
            return job.writeRecords(((CompanyContextImpl) job.rc.getCompanyContext()).getEvidenceForBL(
                    bl.getVoBL(DokladBLImpl.getFormIdForVO((Doklad) zdds.get(0)))), zdds);
        }
        return null;
    }

    private StavSparovani stav(Job job, BankaPokladnaEvidenceHelper ev) throws WSBusinessException {
        return ev.aktualniStav(job.record(), start(), count(), job.ra);
    }

    /**
     * The first candidate of the page, 0 when start is absent.
     */
    private int start() {
        Integer start = integer("start");
        return start != null ? start : 0;
    }

    /**
     * @return the page size {@code count}, by default -1: every candidate
     */
    private int count() {
        Integer count = integer("count");
        return count != null ? count : -1;
    }

    /**
     * @return the pairing state as the result: the paying document, its sums and one
     *         {@code kandidat} per invoice of the page (id, code, evidence, amount left to pay and
     *         amount paid by the document)
     */
    private static Map<String, Object> stav(StavSparovani stav) {
        // A LinkedHashMap keeps the keys in insertion order, so the response lists them in this
        // order.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("uhrazujiciDokl", stav.getUhrazujiciDokl());
        result.put("sumCelkem", stav.sumCelkem);
        result.put("zbyvaSparovat", stav.zbyvaSparovat);
        List<Map<String, Object>> kandidati = new ArrayList<>();
        // One entry per candidate invoice, in the order of the state's map. evidence is null when
        // the state has no evidence for that invoice, and uhrazeno is null when the document pays
        // nothing toward it.
        for (DoklFak faktura : stav.getKandidatiNaUhradu().values()) {
            Map<String, Object> kandidat = new LinkedHashMap<>();
            kandidat.put("id", faktura.getId());
            kandidat.put("kod", faktura.getKod());
            EvidenceType evidence = stav.evidenceKandidatu.get(faktura.getId());
            kandidat.put("evidence", evidence != null ? evidence.getPath() : null);
            kandidat.put("zbyvaUhradit", ParovaniUhradHelper.getZbyvaUhradit(faktura));
            kandidat.put("uhrazeno", stav.getUhrazeneFakCastky().get(faktura.getId()));
            kandidati.add(kandidat);
        }
        result.put("kandidat", kandidati);
        return result;
    }

    private Response zauctovatProdejky(Job job, ProdejkaEvidenceHelper ev) throws WSBusinessException {
        // json jobs get JSON, and every other data type gets XML. The helper formats its result in
        // that type, and the response declares the same type.
        MediaType type = job.dataType == DataType.json ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE;
        String result = ev.zauctovatProdejky(flag("dryRun"), text("datum"), text("kasa"), text("pokladna"), text("typPokDokl"),
                text("cisRada"), map("typPohledavky"), flag("nulovaPok"), job.ra, type);
        // A null result from the helper gives an empty answer; otherwise its text is returned as
        // it is, under that media type.
        return result == null ? job.write(null) : Response.ok(result, type).build();
    }

    private Response smlouva(Job job, SmlouvaEvidenceHelper ev) throws WSBusinessException {
        // With a record, invoices are generated for that contract only; without one, for every
        // contract. The date defaults to today.
        if ("generovani-faktur".equals(job.segment)) {
            LocalDate datum = localDate("datumGenerovani");
            datum = datum != null ? datum : LocalDate.now();
            return job.write(job.recordId != null ? ev.generujFaktury(job.recordId, datum, job.ra)
                    : ev.generujFakturyProVsechnySmlouvy(datum, job.ra));
        } else if ("valorizuj-smlouvy".equals(job.segment)) {
            // Valorization takes year, percentage and filter straight from the query, and any of
            // them may be null.
            ValorizujSmlouvy valorizace = new ValorizujSmlouvy();
            valorizace.setRok(integer("rok"));
            valorizace.setProcentoValorizace(decimal("procentoValorizace"));
            valorizace.setFiltr(text("filtr"));
            return job.write(ev.valorizujSmlouvy(valorizace, job.rc));
        }
        return null;
    }

    private Response inventura(Job job, InventuraEvidenceHelper ev) throws WSBusinessException {
        // The inventory helper takes the record id as text.
        String inventura = String.valueOf(job.recordId);
        if ("vygeneruj-doklady".equals(job.segment)) {
            return job.write(ev.vygenerujDoklady(inventura, required(text("typDoklId"), "typDoklId"), job.rc));
        } else if ("aktualizuj-stavy".equals(job.segment)) {
            ev.aktualizujStavy(inventura, job.rc);
            return job.write(null);
        } else if ("vloz-polozky".equals(job.segment)) {
            return job.write(ev.vlozPolozky(inventura, text("filter"), flag("initialValueNull"),
                    flag("filterByInventoryPeriod"), job.rc));
        }
        return null;
    }

    private Response mzdy(Job job, AktualMzdyEvidenceHelper ev) throws WSBusinessException {
        if ("send-email".equals(job.segment)) {
            // All mail fields are passed as given, with no default recipients or subject, unlike
            // doklad.
            ev.sendEmail(job.record(), list("recipients"), list("ccRecipients"), text("subject"), text("content"),
                    text("sablonaMail"), text("reportLang"), job.ra);
        } else if ("auto-send-emails".equals(job.segment)) {
            // canSendAutoEmail runs before the batch. The batch covers the URL's record or the
            // filter, and jedenMailPrijemci is passed on to the helper.
            ev.canSendAutoEmail(job.ra);
            ev.autoSendEmails(new AktualMzdyAsyncEventParameters(filter(job, "filter"), flag("jedenMailPrijemci")), job.ra);
        } else {
            return null;
        }
        return job.write(null);
    }

    private Response sklad(Job job, Object ev) throws WSBusinessException {
        // dryRun is read once and passed to the warehouse request realization and to both stock
        // recalculations.
        boolean dryRun = flag("dryRun");
        // The same segment can call different helpers: prepocet-skladu serves warehouses and stock
        // cards, and spocti-ceny serves price lists and goods groups. The card and goods-group
        // routes read their filter from filterString rather than filter.
        if (ev instanceof SkladEvidenceHelper && "realizuj-pozadavky".equals(job.segment)) {
            ((SkladEvidenceHelper) ev).realizujPozadavky(job.ra, null, job.uriInfo, dryRun);
        } else if (ev instanceof SkladEvidenceHelper && "prepocet-skladu".equals(job.segment)) {
            ((SkladEvidenceHelper) ev).prepocetSkladu(job.ra, text("ucetniObdobi"), dryRun);
        } else if (ev instanceof SkladKartaEvidenceHelper && "prepocet-skladu".equals(job.segment)) {
            ((SkladKartaEvidenceHelper) ev).prepocetSkladu(job.ra, filter(job, "filterString"), job.uriInfo, null, dryRun);
        } else if (ev instanceof CenikEvidenceHelper && "spocti-ceny".equals(job.segment)) {
            ((CenikEvidenceHelper) ev).spoctiCeny(filter(job, "filter"), job.ra, null, job.uriInfo);
        } else if (ev instanceof SkupZbozEvidenceHelper && "spocti-ceny".equals(job.segment)) {
            ((SkupZbozEvidenceHelper) ev).spoctiCeny(filter(job, "filterString"), job.ra, null, job.uriInfo);
        } else if (ev instanceof StromEvidenceHelper && "create-strom-ceniku".equals(job.segment)) {
            ((StromEvidenceHelper) ev).createStromCeniku(job.rc);
        } else {
            return null;
        }
        return job.write(null);
    }

    /**
     * @return the records of the job as the helpers' filter: the record of the URL, else the query
     *         parameter (a WQL filter in parentheses), else null (all records)
     */
    private String filter(Job job, String name) {
        // For example, a URL record of 42 gives "(id = 42)". Without a record, the named query
        // parameter is used as it is, which is null when absent.
        return job.recordId != null ? "(id = " + job.recordId + ")" : text(name);
    }
}
