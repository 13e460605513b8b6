/*
 * Dispatches the integration jobs of bank accounts, payment orders, addons, documents,
 * certificates and the company-level JMHZ viewer data to the matching helper. call picks a handler
 * by the evidence's type and the HTTP method, and each handler then matches the segment, reads its
 * arguments from the inherited query accessors and writes the helper's result with Job.write. A
 * null return means the group has no such job, so a handler that matches nothing must return null.
 * Bodies the caller has already read reach the helpers in one of two ways: a temporary file for
 * bank statements, and the BodyRequest wrapper for certificates.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.DataType;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.FileResult;
import cz.talretro.api.JmhzEvidence;
import cz.talretro.api.doplnek.AddonBrokenRequest;
import cz.talretro.api.doplnek.AddonInstallRequest;
import cz.talretro.api.doplnek.AddonTargetObject;
import cz.talretro.server.BankovniUcetEvidenceHelper;
import cz.talretro.server.CertifikatEetEvidenceHelper;
import cz.talretro.server.CertifikatEvidenceHelper;
import cz.talretro.server.CertifikatFinbricksEvidenceHelper;
import cz.talretro.server.CompanyContextImpl;
import cz.talretro.server.DokladEvidenceHelper;
import cz.talretro.server.PrikazEvidenceHelper;
import cz.talretro.server.VirtualEvidenceImplMapping;
import cz.talretro.server.doplnek.DoplnekEvidenceHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.addons.dto.AddonParamsDto;
import cz.talretro.vo.WSIdable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Group E of ROUTES.md, the integrations: bank statements and the open-banking jobs of a bank
 * account ({@code POST bankovni-ucet/{id}/nacteni-vypisu} with the statement file as the body),
 * payment orders ({@code POST prikaz-k-uhrade/{id}/prikaz}), certificates
 * ({@code POST certifikat/create-certifikat?heslo=} with the file as the body, {@code POST
 * certifikat/{id}/sign}), EET of the documents ({@code POST pokladni-pohyb/{id}/send-eet}), addons
 * ({@code doplnek/activate?addonStoreId=&bankId=}, {@code doplnek/{id}/pause}, ...) and the viewer
 * data of JMHZ ({@code GET jmhz/download-viewer-data?storageKey=}).
 */
class IntegrationResource extends JobResource {

    IntegrationResource(MultivaluedMap<String, String> query) {
        super(query);
    }

    @Override
    Response call(Job job) throws WSBusinessException {
        try {
            // A null evidence marks a company-level job, whose segment is null, so the job name is
            // read from job.id instead; GET download-viewer-data is the only company-level job
            // answered here.
            if (job.evidence == null) {
                return "GET".equals(job.method) && "download-viewer-data".equals(job.id) ? viewerData(job) : null;
            } else if (job.evidence instanceof BankovniUcetEvidenceHelper) {
                return bankovniUcet(job, (BankovniUcetEvidenceHelper) job.evidence);
            } else if (job.evidence instanceof PrikazEvidenceHelper && "POST".equals(job.method)) {
                return prikaz(job, (PrikazEvidenceHelper) job.evidence);
            } else if (job.evidence instanceof DoplnekEvidenceHelper) {
                return doplnek(job, (DoplnekEvidenceHelper) job.evidence);
            } else if (job.evidence instanceof DokladEvidenceHelper && "POST".equals(job.method)) {
                return eet(job, (DokladEvidenceHelper) job.evidence);
            } else if ("POST".equals(job.method)) {
                return certifikat(job);
            }
            return null;
        } catch (WSBusinessException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new WSBusinessException(e.getMessage(), e);
        }
    }

    private Response bankovniUcet(Job job, BankovniUcetEvidenceHelper ev) throws Exception {
        if (job.is("POST", "nacteni-vypisu")) {
            // The helper reads the statement from a File, so the body is copied to a temporary
            // file, and a missing body gives an empty file; the finally block deletes the file
            // whether or not the import succeeds.
            File vypis = Files.createTempFile("vypis", ".xml").toFile();
            try {
                Files.write(vypis.toPath(), job.body != null ? job.body : new byte[0]);
                return infos(job, ev.nactiVypis(job.record(), vypis, job.ra));
            } finally {
                Files.delete(vypis.toPath());
            }
        } else if (job.is("POST", "nacti-vypisy-online")) {
            return infos(job, ev.nactiVypisyOnline(job.ra));
        } else if (job.is("POST", "vytvor-prikaz")) {
            WSIdable prikaz = ev.vytvorPrikaz(job.record(), flag("inkaso"), date("splatnost"), date("datVystOd"),
                    date("datVystDo"), job.rc);
            // The payment order is written as a record of the payment order evidence, not of the
            // bank account evidence the job runs on. Job.write would use job.evidence, so that
            // evidence is named explicitly here.
            return prikaz == null ? job.write(null) : job.writeRecords(job.rc.getCompanyContext().getEvidence(
                    EvidenceType.PRIKAZ_K_UHRADE, EvidenceType.PRIKAZ_K_UHRADE.getPath()), List.of(prikaz));
        } else if (job.is("POST", "aktivacni-url")) {
            return job.write(ev.aktivacniUrl(job.record(), job.rc, text("callbackUrl"), text("scope")));
        } else if (job.is("POST", "deaktivovat-finbricks")) {
            ev.deaktivovatFinbricks(job.record(), job.rc, text("scope"));
            return job.write(null);
        } else if (job.is("POST", "process-dativery")) {
            // The request object carries only the status message given in the query; the action
            // and the server URL are passed to the helper as separate arguments.
            AddonBrokenRequest broken = new AddonBrokenRequest();
            broken.setStatusMessage(text("statusMessage"));
            return job.write(ev.processDativery(job.record(), job.rc, required(text("action"), "action"),
                    serverUrl(job), broken));
        }
        return null;
    }

    /**
     * Writes the statements read as the result's {@code infos} (R2: elements named as the getter).
     */
    private static Response infos(Job job, Object vypisy) throws WSBusinessException {
        // The cast assumes the helper returns a VypisInfoList, which is what both statement jobs
        // above return.
        return job.write(Map.of("infos", ((BankovniUcetEvidenceHelper.VypisInfoList) vypisy).getInfos()));
    }

    private Response prikaz(Job job, PrikazEvidenceHelper ev) throws WSBusinessException {
        // Only the segment is matched here, because call sends this helper nothing but POST.
        if ("prikaz".equals(job.segment)) {
            return job.write(ev.getPrikaz(job.record(), bool("datSplatZHlavicky"), job.ra));
        } else if ("send-prikaz-fio".equals(job.segment)) {
            ev.sendPrikazFio(job.record(), bool("datSplatZHlavicky"), job.ra);
            return job.write(null);
        } else if ("zrusit-odeslani".equals(job.segment)) {
            ev.zrusitOdeslani(job.record(), job.ra);
            return job.write(null);
        }
        return null;
    }

    private Response certifikat(Job job) throws Exception {
        // The wrapper hands the already-read body to helpers that read the file from the servlet
        // request; it is built once, before the branches.
        HttpServletRequest body = new BodyRequest(job.servletRequest, job.body);
        Long id = null;
        if (job.evidence instanceof CertifikatEvidenceHelper && "sign".equals(job.segment)) {
            return job.write(((CertifikatEvidenceHelper) job.evidence).sign(job.record(), body, text("output"), job.ra));
        } else if (!"create-certifikat".equals(job.segment) || job.recordId != null) {
            return null;
        } else if (job.evidence instanceof CertifikatEvidenceHelper) {
            id = ((CertifikatEvidenceHelper) job.evidence).createCertifikat(body, text("heslo"), text("ucel"), job.ra);
        } else if (job.evidence instanceof CertifikatEetEvidenceHelper) {
            // The EET certificate requires eetEvidJednotka and also gets the company id of the
            // request.
            id = ((CertifikatEetEvidenceHelper) job.evidence).createCertifikat(body, text("heslo"),
                    required(integer("eetEvidJednotka"), "eetEvidJednotka"), job.ra, null, job.rc.getCompanyContext().getCompanyId());
        } else if (job.evidence instanceof CertifikatFinbricksEvidenceHelper) {
            id = ((CertifikatFinbricksEvidenceHelper) job.evidence).createCertifikat(body, job.ra, text("merchantId"));
        } else {
            return null;
        }
        // The new id is a Long, not a record, so Job.write hands it to ResultWriter.
        return job.write(id);
    }

    private Response eet(Job job, DokladEvidenceHelper ev) throws WSBusinessException {
        if ("send-eet".equals(job.segment)) {
            // The result's media type follows the URL's format: JSON when the format is json, XML
            // for any other format.
            Evidence.ImportResultWrapper result = ev.sendEet(job.record(), job.ra,
                    job.dataType == DataType.json ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
            // Job.write is bypassed so that a failed send still returns the helper's result body,
            // with status 400 instead of 200.
            return Response.status(result.success ? 200 : 400).entity(result.result).type(result.mediaType).build();
        } else if ("auto-send-eet".equals(job.segment)) {
            return job.write(ev.autoSendEet(job.record(), job.ra));
        }
        return null;
    }

    private Response doplnek(Job job, DoplnekEvidenceHelper ev) throws Exception {
        String segment = job.segment;
        boolean post = "POST".equals(job.method);
        // With no record id, the only job is POST activate.
        if (job.recordId == null) {
            if (!post || !"activate".equals(segment)) {
                return null;
            }
            ev.checkCustomEndpointsEnabled(job.rc);
            AddonInstallRequest request = new AddonInstallRequest();
            // Each name in AddonParamsDto.MOCK that is present in the query as an integer becomes
            // a target object of the install request; names that are absent are skipped.
            for (AddonParamsDto param : AddonParamsDto.MOCK) {
                if (integer(param.getName()) != null) {
                    request.getObjects().add(new AddonTargetObject(param.getName(), integer(param.getName())));
                }
            }
            return job.write(ev.activate(required(text("addonStoreId"), "addonStoreId"), job.rc, request, serverUrl(job)));
        }
        // config, status and build-authorized-redirect-url answer only non-POST methods, while
        // every other segment answers only POST. For example, GET pause gives false == false and
        // POST config gives true == true, and both return null.
        if (List.of("config", "status", "build-authorized-redirect-url").contains(segment) == post) {
            return null;
        }
        // The endpoint check runs only once the method matches a job, and before the record is
        // loaded.
        ev.checkCustomEndpointsEnabled(job.rc);
        WSIdable doplnek = job.record();
        switch (segment) {
            case "config":
                return job.write(ev.config(doplnek, job.rc, serverUrl(job)));
            case "status":
                return job.write(ev.status(doplnek, job.rc));
            case "build-authorized-redirect-url":
                return job.write(ev.buildAuthorizedRedirectUrl(doplnek, job.rc, text("callbackUrl"), text("podpis")));
            case "pause":
                ev.pause(doplnek, job.rc);
                break;
            case "unpause":
                ev.unpause(doplnek, job.rc);
                break;
            case "potvrzeni-aktivace":
                ev.confirmActivation(doplnek, job.rc);
                break;
            case "deactivate":
                ev.deactivate(doplnek, job.rc);
                break;
            case "broken":
                ev.broken(doplnek, job.rc, text("message"));
                break;
            case "fixed":
                ev.fixed(doplnek, job.rc);
                break;
            default:
                return null;
        }
        // The state-changing cases that break out of the switch all answer 200 with no body.
        return job.write(null);
    }

    /**
     * @return the {@code baseUrl} of the query, else the URL of the company of the request
     */
    private String serverUrl(Job job) {
        // Without baseUrl, the URL is the request's base URI followed by c/ and the company id;
        // for example, base URI .../ and company demo give .../c/demo.
        String url = text("baseUrl");
        return url != null ? url : job.uriInfo.getBaseUri().toString() + "c/" + job.rc.getCompanyContext().getCompanyId();
    }

    private Response viewerData(Job job) throws WSBusinessException {
        // The evidence is resolved from job.path; a path that does not resolve to a JmhzEvidence
        // is not a job of this group.
        Object ev = VirtualEvidenceImplMapping.getInstanceFor(job.path, (CompanyContextImpl) job.rc.getCompanyContext());
        if (!(ev instanceof JmhzEvidence)) {
            return null;
        }
        FileResult file = ((JmhzEvidence) ev).downloadViewerData(job.rc, required(text("storageKey"), "storageKey"));
        // A storage key with no stored file becomes 404.
        if (file == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        return job.write(file);
    }

    /**
     * The request with the body that {@link CompanyResource} has already read, for the helpers
     * that read the file from the request itself.
     */
    private static final class BodyRequest extends HttpServletRequestWrapper {

        private final byte[] body;

        BodyRequest(HttpServletRequest request, byte[] body) {
            super(request);
            // The field is never null, so the stream and the length below need no null checks.
            this.body = body != null ? body : new byte[0];
        }

        @Override
        public long getContentLengthLong() {
            // The reported length matches the wrapped bytes rather than the original request's
            // header.
            return body.length;
        }

        @Override
        public ServletInputStream getInputStream() {
            // Each call makes a new stream over the same array, so every caller reads the body
            // from its first byte.
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public int read() throws IOException {
                    return in.read();
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return in.read(b, off, len);
                }

                @Override
                public boolean isFinished() {
                    // available() counts the bytes still unread, so the stream is finished once
                    // every byte has been read, and an empty body is finished at once.
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    // The body is already in memory, so a read never has to wait.
                    return true;
                }

                @Override
                public void setReadListener(ReadListener readListener) {
                    // Asynchronous reading with a listener is not supported and throws.
                    throw new IllegalStateException();
                }
            };
        }
    }
}
