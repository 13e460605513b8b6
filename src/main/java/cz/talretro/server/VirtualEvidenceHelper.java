/*
 * Base for virtual evidences. The display name is taken from the form info title of formId, and
 * the bundle accessor is built on the first request from the project's setting titles and
 * legislation country code, then cached on the instance.
 */
package cz.talretro.server;

import cz.talretro.WSProject;
import cz.talretro.api.BundleAccessor;
import cz.talretro.api.RequestContext;
import cz.talretro.api.VirtualEvidence;
import cz.talretro.config.WSBundle;
import cz.talretro.config.WSLangSettingTitles;
import cz.talretro.service.UctoBundleAccessorImpl;
import cz.talretro.service.WSFormInfoSettings;

/**
 * K dispatchi (routovani) samostatnych evidenci prehledovych nebo reportovacich.
 */
@SuppressWarnings("serial")
abstract class VirtualEvidenceHelper extends BaseAbstractEvidenceHelper implements VirtualEvidence {

    protected VirtualEvidenceHelper(CompanyContextImpl companyContext, int formId) {
        super(companyContext, formId);
    }

	public String getName(RequestContext requestContext) {
		return WSFormInfoSettings.getFormInfo(formId).getTitle();
	}
	
	/**
	 * Cached per helper instance: the langCode and project of the first call decide the bundle,
	 * and later calls with another langCode get the same accessor.
	 */
	private BundleAccessor bundleAccessor = null;
	
	public BundleAccessor getBundleAccessor(String langCode, RequestContext requestContext) {
		
		if(bundleAccessor == null) {
			WSProject project = getProject(requestContext);
			WSLangSettingTitles titles = project.getSettingTitles();
			String legislationCountryCode = project.getLegislationCountryCode();
			WSBundle bundle = WSBundle.getBundleTitles(langCode, legislationCountryCode, titles);
			bundleAccessor = new UctoBundleAccessorImpl(bundle);	
		}
		
		return bundleAccessor;
	}
}
