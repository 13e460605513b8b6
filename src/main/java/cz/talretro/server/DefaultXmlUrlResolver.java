/*
 * Builds the URLs an XML export writes for single records and for lists. A form id is mapped to an
 * evidence type through its BL, and if a type is found, the company's evidence URL for it becomes
 * the prefix, with the suffix from the constructor appended. Forms with no evidence type, and null
 * records, yield null.
 */
package cz.talretro.server;

import cz.talretro.api.ApiHelper;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestContext;
import cz.talretro.service.EvidenceTypeMapping;
import cz.talretro.service.WSBaseService;
import cz.talretro.stapler.export.XmlExportUrlResolver;
import cz.talretro.vo.WSIdable;

public class DefaultXmlUrlResolver implements XmlExportUrlResolver {
	public static final String FLEXIBEE_STATIC = "flexibee-static";
	private final WSBaseService baseService;
	private final RequestContext requestContext;
	private final String suffix;

	public DefaultXmlUrlResolver(WSBaseService baseService, RequestContext requestContext, String suffix) {
		this.baseService = baseService;
		this.requestContext = requestContext;
		this.suffix = suffix;
	}

	private String getUrlPrefix(int formId) {
		// The mapping is looked up again on every call and nothing is cached.
		final EvidenceType evType = EvidenceTypeMapping.getEvidenceTypeForVoBL(baseService.getVoBL(formId));
		if (evType != null) {
			return ApiHelper.getEvidenceUrl(this.requestContext.getCompanyContext().getCompanyId(), evType);
		}
		return null;
	}

	@Override
	public String getDetailUrl(int formId, WSIdable vo) {
		final String prefix = getUrlPrefix(formId);
		if (prefix != null && vo != null) {
			// For example, with prefix P, id 5 and suffix ".xml", the detail URL is "P/5.xml".
			return prefix + "/" + vo.getId() + suffix;
		}
		return null;
	}

	@Override
	public String getListUrl(int formId) {
		final String prefix = getUrlPrefix(formId);
		if (prefix != null) {
			// A list URL is the prefix plus the suffix, with no id segment.
			return prefix + suffix;
		}
		return null;
	}

	@Override
	public String getStaticPrefix() {
		return FLEXIBEE_STATIC;
	}

}
