package cz.talretro.api;

import cz.talretro.api.PropertyDescriptor.PropertyType;
import cz.talretro.net.server.HttpCurrentRequest;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.Dictionary;
import cz.talretro.vo.w.Uzivatel;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers of the API: the version of the current request, the translation of property
 * names between the internal and the API names, evidence paths and URLs.
 */
public final class ApiHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ApiHelper.class);

    /** System property that switches the translation mode on (for translators of the texts). */
    private static final String TRANSLATION_MODE_PROPERTY = "talretro.translationMode";

    /** The user of the project that the current thread works for. */
    public static final ThreadLocal<Uzivatel> CURRENT_USER = new ThreadLocal<>();

    private ApiHelper() {
    }

    /**
     * True when the current HTTP request goes to the API of version 2 or later, i.e. its path
     * starts with "/v2/" or "/v3/". Outside a request the first version is assumed.
     */
    public static boolean isV2() {
        HttpServletRequest request = HttpCurrentRequest.getCurrentRequest();
        // With no request at all, as in background work, the first version is assumed.
        if (request == null || request.getRequestURI() == null) {
            return false;
        }
        String path = request.getRequestURI();
        String contextPath = request.getContextPath();
        // The context path is cut off first, so "/app/v2/x" under context "/app" counts as version
        // 2.
        if (contextPath != null && !contextPath.isEmpty() && path.startsWith(contextPath)) {
            path = path.substring(contextPath.length());
        }
        // The trailing slash is required: "/v2" alone and "/v20/" do not match.
        return path.startsWith("/v2/") || path.startsWith("/v3/");
    }

    /**
     * SQL condition on the table hook that keeps the web hooks of the current request's API: those
     * registered through version 3 ("/v3/") for such a request, the others otherwise (also outside
     * a request). Empty without the filter.
     */
    public static String whereHooksCondition(boolean applyApiFilter) {
        return applyApiFilter ? "where " + hooksCondition() : "";
    }

    /** As {@link #whereHooksCondition(boolean)}, joined to a preceding condition. */
    public static String andHooksCondition(boolean applyApiFilter) {
        return applyApiFilter ? "and " + hooksCondition() : "";
    }

    private static String hooksCondition() {
        HttpServletRequest request = HttpCurrentRequest.getCurrentRequest();
        // A missing request or URI becomes an empty path. That never matches the v3 prefix, so
        // such calls keep the non-v3 hooks.
        String path = request == null || request.getRequestURI() == null ? "" : request.getRequestURI();
        String contextPath = request == null || request.getContextPath() == null ? "" : request.getContextPath();
        // Unlike isV2, this prepends the context path instead of stripping it. With context
        // "/app", "/app/v3/hooks" matches; with an empty context the prefix is plain "/v3/".
        return path.startsWith(contextPath + "/v3/") ? "v3_api" : "not v3_api";
    }

    /**
     * True when the descriptions are to carry the translation keys and raw texts; switched on by
     * the system property {@value #TRANSLATION_MODE_PROPERTY}.
     */
    public static boolean isTranslationMode() {
        // Boolean.getBoolean is true only for the value "true" in any case. An unset property or
        // any other value means off.
        return Boolean.getBoolean(TRANSLATION_MODE_PROPERTY);
    }

    /** The API name of an internal property name; a name the dictionary does not know stays as it is. */
    public static String translateToEn(String name, Dictionary dictionary) {
        if (name == null || dictionary == null) {
            return name;
        }
        try {
            String translated = dictionary.translateToEn(name);
            // A null translation and a business exception both fall back to the given name.
            return translated != null ? translated : name;
        } catch (WSBusinessException e) {
            LOG.trace("No API name for {}", name);
            return name;
        }
    }

    /** The API names of the internal names, in the same order. */
    public static Set<String> translateToEn(Collection<String> names, Dictionary dictionary) {
        // LinkedHashSet keeps the input order but drops duplicates. Two names that translate to
        // the same API name therefore give a single entry.
        Set<String> result = new LinkedHashSet<>();
        for (String name : names) {
            result.add(translateToEn(name, dictionary));
        }
        return result;
    }

    /** The internal name of an API property name; a name the dictionary does not know stays as it is. */
    public static String translateToCz(String name, Dictionary dictionary) {
        if (name == null || dictionary == null) {
            return name;
        }
        try {
            String translated = dictionary.translateToCz(name);
            return translated != null ? translated : name;
        } catch (WSBusinessException e) {
            LOG.trace("No internal name for {}", name);
            return name;
        }
    }

    /** The path of an evidence in the URL. */
    public static String getEvidencePath(EvidenceType evidenceType) {
        return evidenceType.getPath();
    }

    /** URL of an evidence of a company, relative to the server: "/c/{company}/{evidence}". */
    public static String getEvidenceUrl(String companyId, EvidenceType evidenceType) {
        // Both segments are percent-encoded; company "a b" gives "/c/a%20b/...".
        return "/c/" + urlEncode(companyId) + "/" + urlEncode(getEvidencePath(evidenceType));
    }

    /** Types of properties that the description of an evidence leaves out. */
    public static boolean isHiddenType(PropertyType propertyType) {
        return propertyType == PropertyType.other;
    }

    /**
     * Builds the API description of a report. The languages come as code to name, in the order
     * they are to be listed.
     */
    public static ReportDescriptor createReportDescriptor(String id, String name, String nameTranslationKey,
            String description, String descriptionTranslationKey, boolean isDefault, String preselectedCount,
            boolean extensible, boolean summed, String reportDescription, String sumCode, String reportCode,
            String autoPrintName, Collection<String> statCodes, Map<String, String> languages) {
        List<ReportDescriptor.ReportLanguage> reportLanguages = new ArrayList<>();
        // The list follows the map's iteration order, so the listed order holds only when an
        // ordered map is passed.
        for (Map.Entry<String, String> language : languages.entrySet()) {
            reportLanguages.add(new ReportDescriptor.ReportLanguage(language.getKey(), language.getValue()));
        }
        return new ReportDescriptor(id, name, nameTranslationKey, description, descriptionTranslationKey, isDefault,
                preselectedCount, extensible, summed, reportDescription, sumCode, reportCode, autoPrintName,
                statCodes, reportLanguages);
    }

    private static String urlEncode(String text) {
        // URLEncoder encodes form data and turns spaces into "+", which must become "%20" in a
        // path. A literal "+" is already encoded as "%2B", so the replace never touches it.
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
