/*
 * Creates certificate records for the EET evidence from an uploaded certificate file.
 * createCertifikat parses the request body according to its content type and the given password.
 * It then stores the certificate through OsCertBLImpl, setting the EET unit number in a callback,
 * and returns the new record's id.
 */
package cz.talretro.server;

import cz.talretro.api.CertifikatEetEvidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;
import cz.talretro.dao.WSDaoException;
import cz.talretro.service.WSValidationException;
import cz.talretro.service.w.impl.CertificateHelper;
import cz.talretro.service.w.impl.OsCertBLImpl;

import java.io.IOException;
import java.security.UnrecoverableKeyException;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertifikatEetEvidenceHelper extends EvidenceHelper implements CertifikatEetEvidence {
	private static final Logger LOG = LoggerFactory.getLogger(CertifikatEetEvidenceHelper.class);

	public CertifikatEetEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
		super(companyContext, formId, evidenceType, evidenceName);
	}

	@Override
	public String getSubEvidenceCollectionName() {
		return "certifikaty";
	}

	/**
	 * Vytvoří certifikát evidence EET a vrátí jeho ID.
	 * 
	 * @param httpRequest
	 * @param heslo
	 * @param eetEvidJednotka
	 * @param requestArgs
	 * @return
	 * @throws IOException
	 */
	public Long createCertifikat(HttpServletRequest httpRequest, String heslo, int eetEvidJednotka, RequestArgs requestArgs, Object myUriBuilder, String companyId)
			throws IOException,
					UnrecoverableKeyException,
					WSDaoException,
					CertificateHelper.InitCertificateHelperException,
					WSValidationException {

		final String type = httpRequest.getContentType();
		OsCertBLImpl osCertBLImpl = (OsCertBLImpl)getVoBL(requestArgs.getRequestContext());

		// The body stream is handed over unread; the content type decides how it is parsed.
		CertificateHelper certHelper = CertificateHelper.createHelperForContentType(httpRequest.getInputStream(), heslo, type);
		// A body that cannot be parsed, or that yields an invalid certificate, produces null
		// instead of an error.
		if (certHelper == null || !certHelper.isValid())
			return null;
		// The callback receives the new certificate so the unit number can be set on it; the int
		// id is widened to Long.
		return (long)osCertBLImpl.createServerCertificate(certHelper, cert -> cert.setEetEvidJednotka(eetEvidJednotka)).getId();
	}
}
