/*
 * Offers company service jobs as one group of CompanyResource: attachments, custom buttons and
 * temporary objects, parameter values, user queries, settings, users, contacts, the address book
 * and automations. call picks a branch by the evidence's type and then by the method and segment
 * through job.is. It returns null for anything it does not handle, so CompanyResource goes on to
 * the next group and answers 404 after the last one. beforeImport and delete are hooks that
 * CompanyResource runs around its own import and deletion of automations. Values come from the
 * query parameters handed to the constructor, and results go out through job.write, file or
 * CompanyResource.write.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.AttachmentEvidence;
import cz.talretro.api.CustomButtonEvidence;
import cz.talretro.api.DataType;
import cz.talretro.api.Evidence;
import cz.talretro.api.SmtpConf;
import cz.talretro.api.SmtpNastaveni;
import cz.talretro.api.SubEvidenceParams;
import cz.talretro.api.parametr.ParameterValueWrapper;
import cz.talretro.net.server.http.error.UnsupportedParameterValueException;
import cz.talretro.server.AdresarEvidenceHelper;
import cz.talretro.server.DotazEvidenceHelper;
import cz.talretro.server.EvidenceHelper;
import cz.talretro.server.KontaktEvidenceHelper;
import cz.talretro.server.NastaveniEvidenceHelper;
import cz.talretro.server.ParametrEvidenceHelper;
import cz.talretro.server.UzivatelEvidenceHelper;
import cz.talretro.server.automation.AutomationEvidenceHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSServerException;
import cz.talretro.service.WSServerRTException;
import cz.talretro.stapler.export.XMLStreamReaderWrapperImpl;
import cz.talretro.util.WSFileUtil;

import java.io.File;
import java.io.IOException;
import java.security.Principal;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Group B of ROUTES.md, the company services: attachments ({@code prilohy} of a record, the
 * evidence {@code priloha}), custom buttons and temporary objects, parameters, user queries,
 * settings (logo, stamp, SMTP), users, contacts, address book and automations.
 */
class CompanyServicesResource extends JobResource {

    CompanyServicesResource(MultivaluedMap<String, String> query) {
        super(query);
    }

    /**
     * An automation takes the company URL from {@code serverUrl}, else from the request.
     */
    @Override
    void beforeImport(Job job) {
        // The serverUrl query value is set on the automation helper for this request before
        // CompanyResource imports the body. It may be null.
        if (job.evidence instanceof AutomationEvidenceHelper) {
            ((AutomationEvidenceHelper) job.evidence).setServerUrlForRequest(text("serverUrl"));
        }
    }

    /**
     * An automation is deleted with the warning of an active one as the import result.
     */
    @Override
    Response delete(Job job) throws WSBusinessException {
        // For every other evidence, returning null lets the remaining groups and then the
        // evidence's own delete run.
        if (!(job.evidence instanceof AutomationEvidenceHelper)) {
            return null;
        }
        Evidence.ImportResultWrapper result = ((AutomationEvidenceHelper) job.evidence).deleteWithWarningResult(job.ra,
                job.recordId, job.dataType == DataType.json ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
        // A null result from the helper means there is nothing to report, so the answer is an
        // empty 200. Otherwise the warning result is sent in JSON or XML, following the URL
        // suffix.
        return result == null ? Response.ok().build() : Response.ok(result.result, result.mediaType).build();
    }

    @Override
    Response call(Job job) throws WSBusinessException {
        Evidence ev = job.evidence;
        // A POST to a record's prilohy works for any evidence helper. The record's attachment
        // sub-evidence is derived and the body is stored into it. If that sub-evidence is no
        // AttachmentEvidence, null passes the job on.
        if (ev instanceof EvidenceHelper && job.is("POST", "prilohy")) {
            EvidenceHelper helper = (EvidenceHelper) ev;
            Evidence prilohy = helper.getSubEvidence(job.ra, new SubEvidenceParams(job.record(), helper.getFormId(), "prilohy"));
            return prilohy instanceof AttachmentEvidence ? createPriloha(job, (AttachmentEvidence) prilohy) : null;
        } else if (ev instanceof AttachmentEvidence) {
            return attachment(job, (AttachmentEvidence) ev);
        } else if (ev instanceof CustomButtonEvidence) {
            CustomButtonEvidence buttons = (CustomButtonEvidence) ev;
            if (job.is("GET", "generate-url")) {
                // The base URI and "c/" are joined with the company id to give the company's API
                // URL, such as …/c/demo for company "demo". It is the caller URL when no callerUrl
                // is given.
                String companyUrl = job.uriInfo.getBaseUri() + "c/" + job.rc.getCompanyContext().getCompanyId();
                return job.write(buttons.generateUrl(job.ra, job.record().getId(), integers("objectIds"),
                        text("callerUrl") != null ? text("callerUrl") : companyUrl, job.uriInfo.getBaseUri()));
            } else if (job.is("GET", "download-temp-object")) {
                CustomButtonEvidence.TempObjectResult temp = buttons.downloadTempObject(job.ra,
                        required(text("storageKey"), "storageKey"));
                // A missing temporary object becomes 404 through file.
                return file(temp == null ? null : Response.ok(temp.content, temp.contentType).build());
            } else if (job.is("POST", "delete-expired-temp-objects")) {
                return job.write(buttons.deleteExpiredTempObjects(job.ra));
            }
        } else if (ev instanceof ParametrEvidenceHelper && job.is("GET", "fill-values")) {
            ParameterValueWrapper values = new ParameterValueWrapper();
            // One value request is built for each repeated paramK. fill runs first and setParamK
            // follows, so the paramK from the list is the one that stays on each value.
            for (String paramK : list("paramK")) {
                ParameterValueWrapper.ParameterValue value = fill(new ParameterValueWrapper.ParameterValue());
                value.setParamK(paramK);
                values.getParamValueRequests().add(value);
            }
            ((ParametrEvidenceHelper) ev).fillValues(values, job.rc);
            return job.write(values);
        } else if (ev instanceof DotazEvidenceHelper) {
            DotazEvidenceHelper dotazy = (DotazEvidenceHelper) ev;
            if (job.is("GET", "zavolat-dotaz")) {
                // The query runs with all query parameters, and the evidence is then listed with
                // limit and start. That listing is written exactly like an ordinary listing.
                dotazy.zavolatDotaz(required(text("dotazId"), "dotazId"), query, job.ra);
                return CompanyResource.write(dotazy.list(job.ra, longValue("limit"), longValue("start"), job.dataType,
                        job.parameters), job.dataType, job.parameters);
            } else if (job.is("POST", "send-api-call-result-by-mail")) {
                dotazy.sendApiCallResultByMail(required(text("dotazId"), "dotazId"), job.dataType, query, job.ra);
                return Response.ok().build();
            }
        } else if (ev instanceof NastaveniEvidenceHelper) {
            return nastaveni(job, (NastaveniEvidenceHelper) ev);
        } else if (ev instanceof UzivatelEvidenceHelper) {
            UzivatelEvidenceHelper uzivatele = (UzivatelEvidenceHelper) ev;
            // These helper calls throw the checked WSServerException, which call does not declare,
            // so it is wrapped in the unchecked WSServerRTException.
            try {
                if (job.is("GET", "from-other-companies")) {
                    return job.write(uzivatele.fromOtherCompanies(job.rc, security(job)));
                } else if (job.is("POST", "add-user-to-current-company")) {
                    uzivatele.addUserToCurrentCompany(job.rc, security(job), required(text("username"), "username"));
                    return Response.ok().build();
                } else if (job.is("POST", "remove-user-access-from-current-company")) {
                    uzivatele.removeUserAccessFromCurrentCompany(job.rc, security(job), required(text("username"), "username"));
                    return Response.ok().build();
                }
            } catch (WSServerException e) {
                throw new WSServerRTException(e.getMessage(), e);
            }
        } else if (ev instanceof KontaktEvidenceHelper && job.is("GET", "autentikuj-kontakt")) {
            KontaktEvidenceHelper kontakty = (KontaktEvidenceHelper) ev;
            // With a record in the URL, the given name and password are checked against that
            // contact. Without one, only the name and password are used.
            return job.write(job.recordId != null
                    ? kontakty.autentikujKontakt(job.record(), text("zadaneJmeno"), text("zadaneHeslo"), job.ra)
                    : kontakty.autentikujKontakt(text("zadaneJmeno"), text("zadaneHeslo"), job.ra));
        } else if (ev instanceof AdresarEvidenceHelper) {
            AdresarEvidenceHelper adresar = (AdresarEvidenceHelper) ev;
            if (job.is("POST", "aktualizovat-vse")) {
                return job.write(adresar.aktualizovatVse(job.ra, text("filter")));
            } else if (job.is("GET", "souhrn-info")) {
                return job.write(adresar.getSouhrnInfo(job.ra, job.record()));
            } else if (job.is("GET", "compose-url-for-roger")) {
                return job.write(adresar.composeUrlForRoger(job.ra, job.record()));
            } else if (job.is("POST", "update-companies")) {
                Integer batchSize = integer("batchSize");
                // The body is read as an XML stream in batches of batchSize, or 100 when none is
                // given, and the cancel flag is passed along.
                return job.write(adresar.updateCompanies(new XMLStreamReaderWrapperImpl(job.bodyStream()),
                        batchSize != null ? batchSize : 100, flag("cancel"), job.ra));
            }
        } else if (ev instanceof AutomationEvidenceHelper && job.is("GET", "run-history")) {
            String history = ((AutomationEvidenceHelper) ev).getRunHistory(job.ra, (long) job.record().getId(),
                    integer("offset"), integer("limit"));
            // The helper already returns the history as JSON text, so it is sent unchanged.
            return Response.ok(history, "application/json; charset=UTF-8").build();
        }
        return null;
    }

    /**
     * create-priloha and main-thumbnail-for need no record. The other segments answer only a GET
     * on a record, and any other case returns null.
     */
    private Response attachment(Job job, AttachmentEvidence prilohy) throws WSBusinessException {
        if (job.is("POST", "create-priloha")) {
            return createPriloha(job, prilohy);
        } else if (job.is("GET", "main-thumbnail-for")) {
            return file(prilohy.getMainThumbnailFor(required(text("relationName"), "relationName"),
                    required(integer("relationId"), "relationId"), job.ra, integer("w"), integer("h")));
        } else if (job.recordId == null || !"GET".equals(job.method)) {
            return null;
        }
        switch (job.segment) {
            case "priloha":
                return file(prilohy.getPriloha(job.ra, job.recordId));
            case "priloha-preview":
                return file(prilohy.getPrilohaPreview(job.ra, job.recordId));
            case "thumbnail":
                return file(prilohy.getThumbnail(job.ra, job.recordId, integer("w"), integer("h")));
            case "link":
                return job.write(prilohy.getLink(job.ra, job.recordId));
            default:
                return null;
        }
    }

    private Response createPriloha(Job job, AttachmentEvidence prilohy) throws WSBusinessException {
        return job.write(prilohy.createPriloha(job.ra, required(text("fileName"), "fileName"), text("contentType"),
                job.bodyStream(), flag("temporary")));
    }

    private Response nastaveni(Job job, NastaveniEvidenceHelper nastaveni) throws WSBusinessException {
        if (job.is("GET", "aktualni-nastaveni")) {
            return job.write(nastaveni.getAktualniNastaveni(job.ra));
        } else if (job.is("GET", "smtp-conf")) {
            return job.write(nastaveni.getSmtpConf(text("testMail"), job.ra));
        } else if (job.is("POST", "set-smtp-conf")) {
            // encryptionMode must be spelled exactly as an EncryptionMode constant, and an unknown
            // value gives an error that lists the allowed ones. A missing value is passed as null.
            SmtpConf.EncryptionMode encryptionMode;
            try {
                encryptionMode = text("encryptionMode") != null ? SmtpConf.EncryptionMode.valueOf(text("encryptionMode")) : null;
            } catch (IllegalArgumentException e) {
                throw new UnsupportedParameterValueException("encryptionMode", SmtpConf.EncryptionMode.values());
            }
            // The password is wrapped in a Heslo only when it is given, and otherwise null is
            // passed.
            nastaveni.setSmtpConf(new SmtpNastaveni(text("host"), text("port"), text("defaultFrom"), encryptionMode, text("username"),
                    text("password") != null ? new SmtpNastaveni.Heslo(text("password")) : null), job.ra);
            return Response.ok().build();
        } else if (job.is("POST", "delete-smtp-conf")) {
            nastaveni.deleteSmtpConf(job.ra);
            return Response.ok().build();
        } else if (job.recordId == null || !"POST".equals(job.method)) {
            return null;
        }
        int id = job.recordId.intValue();
        switch (job.segment) {
            case "create-logo":
            case "create-podraz":
                File image = null;
                try {
                    // The body is copied to a temporary file for the helper. The finally block
                    // deletes that file after success, failure or a missing fileName, and an
                    // IOException is rethrown as WSBusinessException.
                    image = WSFileUtil.createTempFile("nastaveni", null, job.bodyStream());
                    String fileName = required(text("fileName"), "fileName");
                    return job.write("create-logo".equals(job.segment) ? nastaveni.createLogo(id, image, fileName, job.ra)
                            : nastaveni.createPodraz(id, image, fileName, job.ra));
                } catch (IOException e) {
                    throw new WSBusinessException(e);
                } finally {
                    if (image != null) {
                        image.delete();
                    }
                }
            case "delete-logo":
                nastaveni.deleteLogo(id, job.ra);
                return Response.ok().build();
            case "delete-podraz":
                nastaveni.deletePodraz(id, job.ra);
                return Response.ok().build();
            default:
                return null;
        }
    }

    /**
     * @throws WebApplicationException 404 when the job gives no file
     */
    private static Response file(Object file) {
        if (file == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        // A ready Response is returned unchanged, and anything else is written by
        // CompanyResource.write with no data type or parameters.
        return file instanceof Response ? (Response) file : CompanyResource.write(file, null, null);
    }

    /**
     * @return the security context of the user of the request, as the helpers that check the
     *         logged-in user take it
     */
    private static SecurityContext security(Job job) {
        // authenticate runs again on the servlet request, checking the credentials a second time
        // to rebuild the principal. The context reports no role, takes isSecure from the request
        // and always names BASIC_AUTH as the scheme.
        TalreTroPrincipal principal = CompanyResource.authenticate(job.servletRequest);
        return new SecurityContext() {
            @Override
            public Principal getUserPrincipal() {
                return principal;
            }

            @Override
            public boolean isUserInRole(String role) {
                return false;
            }

            @Override
            public boolean isSecure() {
                return job.servletRequest.isSecure();
            }

            @Override
            public String getAuthenticationScheme() {
                return BASIC_AUTH;
            }
        };
    }
}
