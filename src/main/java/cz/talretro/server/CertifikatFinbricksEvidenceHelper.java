/*
 * Creates Finbricks certificates from an uploaded private key. createCertifikat first checks that
 * the project supports Finbricks and that a non-blank merchantId is given. Only then does it read
 * the body, parsing it by content type with PrivateKeyHelper. The stored certificate is named
 * after the merchant id, and its new id is returned.
 */
package cz.talretro.server;

import cz.talretro.api.CertifikatFinbricksEvidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;
import cz.talretro.net.server.http.error.MissingParameterException;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSAccessDeniedException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.w.impl.CertificateHelper;
import cz.talretro.service.w.impl.OsCertBLImpl;
import cz.talretro.service.w.impl.PrivateKeyHelper;
import cz.talretro.util.WSStringUtils;

import java.io.IOException;
import java.security.UnrecoverableKeyException;

import javax.servlet.http.HttpServletRequest;

public class CertifikatFinbricksEvidenceHelper extends EvidenceHelper implements CertifikatFinbricksEvidence {

	public CertifikatFinbricksEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
		super(companyContext, formId, evidenceType, evidenceName);
	}

	/**
	 * Vytvoří certifikát evidence Finbricks a vrátí jeho ID.
	 * 
	 * @param httpRequest
	 * @param requestArgs
	 * @param merchantId
	 * @return
	 * @throws IOException
	 * @throws WSBusinessException
	 * @throws UnrecoverableKeyException
	 */
	public Long createCertifikat(HttpServletRequest httpRequest, RequestArgs requestArgs, String merchantId)
			throws IOException,
					WSBusinessException,
					UnrecoverableKeyException {
		OsCertBLImpl osCertBLImpl = (OsCertBLImpl)getVoBL(requestArgs.getRequestContext());
		UctoProject project = osCertBLImpl.getUctoProject();
		// The feature check comes first, so an unsupported project gets access denied even when
		// merchantId is also missing.
		if (!project.isFinbricksSupported()) {
			String errMsg = osCertBLImpl.getMessage("akcePristupOdepren", "K této akci nemáte přístup.");
			throw new WSAccessDeniedException(errMsg);
		}
		// Blank or whitespace-only ids count as missing; the untrimmed value is what is stored as
		// the name.
		if (WSStringUtils.trimToNull(merchantId) == null) {
			throw new MissingParameterException("merchantId");
		}

		final String type = httpRequest.getContentType();

		CertificateHelper certHelper = PrivateKeyHelper.createHelperForFinbricksContentType(httpRequest.getInputStream(), type);
		// The callback sets the merchant id as the certificate name; the int id is widened to
		// Long.
		return (long)osCertBLImpl.createServerCertificate(certHelper, cert -> cert.setCertNazev(merchantId)).getId();
	}

}
