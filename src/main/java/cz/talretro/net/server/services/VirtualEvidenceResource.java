/*
 * Runs the main method of one virtual evidence with arguments read from the query. The data-taking
 * evidences read the request body instead and answer directly. The branch is chosen by the
 * evidence's runtime type; every branch that produces a report must yield a FileResult, which
 * CompanyResource.write then sends. Ordering answers a list of new document ids through writeIds.
 * An evidence that matches no branch, or that is sent the wrong kind of request, is refused with
 * 405.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.DataType;
import cz.talretro.api.FileResult;
import cz.talretro.api.JmhzEvidence;
import cz.talretro.api.JmhzRequest;
import cz.talretro.api.ObjednaniEvidence;
import cz.talretro.api.ParovaniUhradEvidence;
import cz.talretro.api.PriznaniDanPoEvidence;
import cz.talretro.api.PriznaniDphEvidence;
import cz.talretro.api.RegzecEvidence;
import cz.talretro.api.RegzecRequest;
import cz.talretro.api.ReportParameters;
import cz.talretro.api.RequestContext;
import cz.talretro.api.VirtualEvidence;
import cz.talretro.server.KonVykDphVirtualEvidenceHelper;
import cz.talretro.server.PokladniOrBankovniKnihaEvidenceHelper;
import cz.talretro.server.SouhrnneHlaseniVirtualEvidenceHelper;
import cz.talretro.service.WSBusinessException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.xml.transform.TransformerException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The virtual evidences ({@link cz.talretro.api.VirtualEvidenceType}) under
 * {@code /c/{company}/{path}[.{format}]}, called by {@link CompanyResource}: the main method of
 * each evidence with the query parameters named as its parameters, e.g.
 * {@code GET priznani-dph.xml?rok=2026&mesic=1}, {@code GET souhrnne-hlaseni.xml?rok=2026&ctvrtleti=1},
 * {@code GET kontrolni-hlaseni.xml|pdf?obdobi=202601&druh=B}, {@code GET bankovni-kniha.pdf?datVystOd=2026-01-01&datVystDo=2026-01-31&bspCode=BANKA},
 * {@code GET jmhz.xml?rok=&mesic=&typPodani=}, {@code GET regzec.xml?rok=&mesic=&akce=&pracPom=},
 * {@code GET priznani-dane-po.xml?druh=&rozsahRozvaha=&rozsahVysledovka=&typ=} and, with the data
 * in the body, {@code POST parovani-uhrad} and {@code POST objednani} (or {@code ?typDoklId=},
 * {@code ?filter=} for production). A file is written with its content type and disposition,
 * the ids of ordered documents as XML or JSON.
 */
class VirtualEvidenceResource extends QueryParameters {

    /**
     * The query map goes to QueryParameters, whose accessors read all parameters below.
     */
    VirtualEvidenceResource(MultivaluedMap<String, String> query) {
        super(query);
    }

    /**
     * @param body the request body, null for a GET
     * @throws WebApplicationException 405 for a GET of an evidence that takes data, or a POST of
     *         one that gives a file
     */
    Response call(VirtualEvidence ev, RequestContext rc, DataType dataType, byte[] body)
            throws WSBusinessException {
        // Every format other than pdf counts as XML here, so json also asks the helpers for their
        // XML variant.
        boolean xml = dataType != DataType.pdf;
        Object result;
        // A body marks a request that sends data; only payment pairing and ordering accept one,
        // and all other evidences fall through to 405.
        if (body != null) {
            InputStream data = new ByteArrayInputStream(body);
            // Pairing answers a bare 200 with no entity.
            if (ev instanceof ParovaniUhradEvidence) {
                ((ParovaniUhradEvidence) ev).paruj(data, rc);
                return Response.ok().build();
            } else if (!(ev instanceof ObjednaniEvidence)) {
                throw new WebApplicationException(405);
            }
            ObjednaniEvidence objednani = (ObjednaniEvidence) ev;
            // typDoklId takes precedence over filter, and filter over the plain item list. The
            // bulk order by typDoklId does not read the body at all.
            List<Integer> ids = text("typDoklId") != null ? objednani.objednejHromadne(text("typDoklId"), rc)
                    : text("filter") != null ? objednani.objednejProVyrobu(text("filter"), data, rc)
                    : objednani.objednejPolozky(data, rc);
            // Ids are answered in the requested format rather than as a file.
            return writeIds(ids, dataType);
        } else if (ev instanceof PriznaniDphEvidence) {
            // rok is required and a missing danKUhrade becomes 0. The xml flag tells the helper
            // whether to produce the XML filing or the report.
            result = ((PriznaniDphEvidence) ev).priznaniDph(required(integer("rok"), "rok"), integer("mesic"),
                    integer("ctvrtleti"), decimal("koeficient"), decimal("vyporadaciKoeficient"),
                    decimal("zmenaOdpoctu"), text("kodZdanObd"), text("druh"), integer("dodatecneOproti"),
                    text("datumZjisteni"), text("duvodyProDodatecne"), text("stat"),
                    decimal("danKUhrade") != null ? decimal("danKUhrade") : 0, flag("splneniPodminek"),
                    flag("ulozit"), xml, text("reportName"), text("reportLang"), rc);
        } else if (ev instanceof SouhrnneHlaseniVirtualEvidenceHelper) {
            if (!xml) {
                // the helper makes only the XML; the PDF is the report of the listing souhrnne-hlaseni-dph
                throw new WSBusinessException("Souhrnné hlášení se vytváří jen jako XML (PDF: souhrnne-hlaseni-dph.pdf).");
            }
            // A TransformerException from building the XML is rethrown as a business error
            // carrying its message.
            try {
                result = ((SouhrnneHlaseniVirtualEvidenceHelper) ev).souhrnneHlaseniDph(required(integer("rok"), "rok"),
                        integer("mesic"), integer("ctvrtleti"), text("stat"), rc);
            } catch (TransformerException e) {
                throw new WSBusinessException(e.getMessage(), e);
            }
        } else if (ev instanceof KonVykDphVirtualEvidenceHelper) {
            KonVykDphVirtualEvidenceHelper kh = (KonVykDphVirtualEvidenceHelper) ev;
            // The format alone chooses between the XML filing and the PDF report; only the XML
            // variant takes ulozit, and only the PDF takes the report name, language and
            // signature.
            result = xml
                    ? kh.kontrolniHlaseniXml(text("obdobi"), text("druh"), integer("dodatecneOproti"),
                            text("vyzvaOdpoved"), text("cisloJednaciVyzvy"), text("datumZjisteni"), text("stat"),
                            flag("ulozit"), rc)
                    : kh.kontrolniHlaseniPdf(text("obdobi"), text("druh"), integer("dodatecneOproti"),
                            text("vyzvaOdpoved"), text("cisloJednaciVyzvy"), text("datumZjisteni"), text("stat"), rc,
                            new ReportParameters(text("reportName"), text("reportLang"), text("reportSign"), false, false));
        } else if (ev instanceof PokladniOrBankovniKnihaEvidenceHelper) {
            // Both dates are required; bspCode may be absent.
            result = ((PokladniOrBankovniKnihaEvidenceHelper) ev).kniha(required(date("datVystOd"), "datVystOd"),
                    required(date("datVystDo"), "datVystDo"), text("bspCode"), rc, text("reportLang"));
        } else if (ev instanceof PriznaniDanPoEvidence) {
            result = ((PriznaniDanPoEvidence) ev).priznani(text("druh"), text("rozsahRozvaha"),
                    text("rozsahVysledovka"), text("typ"), rc);
        } else if (ev instanceof JmhzEvidence) {
            // JMHZ takes rok and mesic as required, the rest optional, and the skip and save flags
            // are passed unchanged.
            JmhzRequest req = new JmhzRequest();
            req.setRok(required(integer("rok"), "rok"));
            req.setMesic(required(integer("mesic"), "mesic"));
            req.setTypPodani(text("typPodani"));
            req.setHlavPodaniId(integer("hlavPodaniId"));
            // These three are read as raw multi-valued lists straight from the query map, so
            // repeated parameters are all kept.
            req.setPracPomRadne(query.get("pracPomRadne"));
            req.setPracPomOpravne(query.get("pracPomOpravne"));
            req.setPracPomStorno(query.get("pracPomStorno"));
            req.setSkipValidations(flag("skipValidations"));
            req.setSkipSpChecks(flag("skipSpChecks"));
            req.setSkipXsd(flag("skipXsd"));
            req.setUlozit(flag("ulozit"));
            result = ((JmhzEvidence) ev).generateJmhzXml(req, rc);
        } else if (ev instanceof RegzecEvidence) {
            RegzecRequest req = new RegzecRequest();
            req.setRok(required(integer("rok"), "rok"));
            req.setMesic(required(integer("mesic"), "mesic"));
            req.setAkce(text("akce"));
            // pracPom may be repeated and is read as a list of integers.
            req.setPracPom(integers("pracPom"));
            req.setDoregistrace(flag("doregistrace"));
            req.setOprava(flag("oprava"));
            req.setA4Datum(date("a4Datum"));
            req.setSkipValidations(flag("skipValidations"));
            req.setSkipXsd(flag("skipXsd"));
            result = ((RegzecEvidence) ev).generateRegzecXml(req, rc);
        } else {
            throw new WebApplicationException(405);
        }
        // Every branch that gets here must yield a FileResult; any other value, including null,
        // ends in 500.
        if (!(result instanceof FileResult)) {
            // the helper logged why it made no file
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
        // The file is written with its own content type and disposition.
        return CompanyResource.write(result, dataType, null);
    }

    /**
     * JSON gives an object with an ids array. XML gives an ids element with one id child per
     * value; an empty list gives an empty ids element.
     */
    private static Response writeIds(List<Integer> ids, DataType dataType) {
        if (dataType == DataType.json) {
            return Response.ok(new JSONObject().put("ids", new JSONArray(ids)).toString(),
                    "application/json; charset=UTF-8").build();
        }
        // Built as plain text without escaping, which works because every value is an Integer.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ids>");
        for (Integer id : ids) {
            xml.append("<id>").append(id).append("</id>");
        }
        return Response.ok(xml.append("</ids>").toString(), "application/xml; charset=UTF-8").build();
    }
}
