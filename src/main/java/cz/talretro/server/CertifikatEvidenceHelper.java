/*
 * Uploads signing certificates and signs request bodies with a stored certificate. sign reads the
 * body through readSignRequestData, which enforces a size cap both on the declared Content-Length
 * and on the bytes actually read. It then picks a SignTarget, either from the explicit output
 * parameter or by detection from the content type and the leading bytes. Each SignTarget builds a
 * FileResult with its own name, content type and signing call on CertificateHelper. Password
 * failures and runtime business errors during signing are rewrapped into one WSBusinessException.
 */
package cz.talretro.server;

import cz.talretro.api.CertifikatEvidence;
import cz.talretro.api.DataType;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.FileResult;
import cz.talretro.api.RequestArgs;
import cz.talretro.config.WSConfig;
import cz.talretro.net.server.http.error.UnsupportedParameterValueException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSBusinessRTException;
import cz.talretro.service.w.impl.CertificateHelper;
import cz.talretro.service.w.impl.OsCertBLImpl;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSUtils;
import cz.talretro.util.WSXmlUtil;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.w.OsCert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class CertifikatEvidenceHelper extends EvidenceHelper implements CertifikatEvidence {
	static final int MAX_SIGN_REQUEST_DATA_SIZE = 512 * 1024 * 1024; // 512 MiB
	/**
	 * Size of each read chunk, and also the ceiling for the initial output buffer.
	 */
	private static final int SIGN_REQUEST_READ_BUFFER_SIZE = 8192;

	public CertifikatEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
		super(companyContext, formId, evidenceType, evidenceName);
	}

	/**
	 * Vytvoří certifikát a vrátí jeho ID.
	 * 
	 * @param httpRequest
	 * @param heslo
	 * @param ucel
	 * @param requestArgs
	 * @return
	 * @throws IOException
	 */
	public Long createCertifikat(HttpServletRequest httpRequest, String heslo, String ucel, RequestArgs requestArgs) throws IOException, UnrecoverableKeyException, WSBusinessException {
		// Arrays.asList accepts the null element, so an omitted ucel passes the check and is then
		// defaulted to "ucelCertK.osobni" below.
		List<String> values = Arrays.asList(null, "ucelCertK.osobni");
		if (!values.contains(ucel)) {
			throw new UnsupportedParameterValueException("ucel", values);
		}
		final String ucelCertK = WSUtils.defaultIfNull(ucel, "ucelCertK.osobni");
		OsCertBLImpl osCertBLImpl = (OsCertBLImpl)getVoBL(requestArgs.getRequestContext());
		final String type = httpRequest.getContentType();
		final CertificateHelper certHelper = CertificateHelper.createHelperForContentType(httpRequest.getInputStream(), heslo, type);
		// A certificate without a private key cannot sign, so it is refused before anything is
		// stored.
		if (!certHelper.canSign()) {
			throw new WSBusinessException(WSConfig.getMessageTitle("osCertNeobsahujePKey", "Certifikát musí pro podepisování obsahovat i privátní klíč."));
		}
		return (long)osCertBLImpl.createServerCertificate(certHelper, cert -> cert.setUcelCertK(ucelCertK)).getId();
	}

	/**
	 * Podepíš data s daným certifikátem.
	 * 
	 * @param certifikat
	 * @param httpRequest
	 * @param output
	 * @param requestArgs
	 * @return
	 * @throws IOException
	 */
	public FileResult sign(WSIdable certifikat, HttpServletRequest httpRequest, String output, RequestArgs requestArgs) throws IOException, WSBusinessException {
		// The body is read and checked before the certificate is resolved, so an empty or
		// oversized request fails without touching the BL.
		final byte[] data = readSignRequestData(httpRequest);
		if (data.length == 0)
			throw new WSBusinessException(WSConfig.getMessageTitle("certifikatSignPrazdnaData", "Požadavek neobsahuje data k podepsání."));

		OsCertBLImpl osCertBLImpl = (OsCertBLImpl)getVoBL(requestArgs.getRequestContext());
		OsCert osCert = (OsCert)certifikat;
		try {
			var certHelper = getCertificateHelper(osCert, osCertBLImpl);
			// Both the content type and the data are needed to detect the target when output is
			// absent.
			return resolveSignTarget(output, httpRequest.getContentType(), data).sign(certHelper, data);
		} catch (CertificateHelper.FailPasswordCertHelperException | WSBusinessRTException e) {
			throw new WSBusinessException(WSConfig.getMessageTitle("certifikatSignChyba", "Podepsání dat se nezdařilo."), e);
		}
	}

	static byte[] readSignRequestData(HttpServletRequest httpRequest) throws IOException, WSBusinessException {
		// A value of -1 means the length is unknown; only a declared length above the cap is
		// rejected here, so a declared 600 MiB fails before any byte is read.
		long contentLength = httpRequest.getContentLengthLong();
		if (contentLength > MAX_SIGN_REQUEST_DATA_SIZE) {
			throw createSignDataTooLargeException();
		}

		// Presizing is capped, so a large declared length does not allocate that much memory up
		// front.
		var output = new ByteArrayOutputStream(resolveInitialBufferSize(contentLength));
		var buffer = new byte[SIGN_REQUEST_READ_BUFFER_SIZE];
		// The running total is a long and is checked after each chunk, because the header may be
		// missing or smaller than the real body.
		long totalSize = 0;
		InputStream input = httpRequest.getInputStream();
		int read;
		while ((read = input.read(buffer)) != -1) {
			totalSize += read;
			// The check comes before the write, so the output buffer never holds more than the
			// cap.
			if (totalSize > MAX_SIGN_REQUEST_DATA_SIZE) {
				throw createSignDataTooLargeException();
			}
			output.write(buffer, 0, read);
		}
		return output.toByteArray();
	}

	/**
	 * A declared 100 bytes gives 100, 1,000,000 gives 8192, and an unknown length (-1) or zero
	 * gives 8192.
	 */
	private static int resolveInitialBufferSize(long contentLength) {
		if (contentLength <= 0) {
			return SIGN_REQUEST_READ_BUFFER_SIZE;
		}
		return (int)Math.min(contentLength, SIGN_REQUEST_READ_BUFFER_SIZE);
	}

	private static WSBusinessException createSignDataTooLargeException() {
		// 512 * 1024 * 1024 divided twice by 1024 is 512, which is formatted without decimals into
		// the message's %p placeholder.
		return new WSBusinessException(
			WSConfig.getMessageTitle(
				"certifikatSignDataTooLarge",
				"Maximální velikost dat k podepsání je %p MiB.",
				WSFormatUtil.format((double)(MAX_SIGN_REQUEST_DATA_SIZE / 1024 / 1024), 0)
			)
		);
	}

	/**
	 * An explicit output value is compared case-insensitively with the pkcs7 description; any
	 * other value fails and lists that description as the accepted value.
	 */
	private SignTarget resolveSignTarget(String output, String contentType, byte[] data) {
		if (output == null) {
			return SignTarget.resolve(contentType, data);
		}
		if (DataType.pkcs7.getDescription().equalsIgnoreCase(output)) {
			return SignTarget.PKCS7;
		}
		throw new UnsupportedParameterValueException("output", Arrays.asList(DataType.pkcs7.getDescription()));
	}

	/**
	 * Declaration order matters: resolve returns the first matching constant, so PDF is tried
	 * before XML, and PKCS7, which matches anything, comes last.
	 */
	private enum SignTarget {
		PDF {
			@Override
			FileResult sign(CertificateHelper certHelper, byte[] data) throws WSBusinessException {
				return new FileResult(
					"signed" + DataType.pdf.getSuffix(),
					DataType.pdf.getContentType(),
					certHelper.signPdfStrict(data)
				);
			}

			@Override
			boolean matches(String contentType, byte[] data) {
				// Matches either a declared PDF content type or data that starts with the "%PDF-"
				// header bytes.
				return hasContentType(contentType, DataType.pdf.getContentType())
					|| WSStringUtils.startsWith(data, "%PDF-".getBytes(StandardCharsets.US_ASCII));
			}
		},
		XML {
			@Override
			FileResult sign(CertificateHelper certHelper, byte[] data) throws IOException {
				return new FileResult(
					"signed" + DataType.xml.getSuffix(),
					DataType.xml.getContentType(),
					signXml(certHelper, data)
				);
			}

			@Override
			boolean matches(String contentType, byte[] data) {
				// Accepts the generic XML types, the ISDOC type, or content that WSXmlUtil
				// recognises as XML.
				return hasContentType(contentType, DataType.xml.getContentType())
					|| hasContentType(contentType, "text/xml")
					|| hasContentType(contentType, DataType.isdoc.getContentType())
					|| WSXmlUtil.isXml(data);
			}
		},
		PKCS7 {
			@Override
			FileResult sign(CertificateHelper certHelper, byte[] data) throws WSBusinessException {
				return new FileResult(
					"signed" + DataType.pkcs7.getSuffix(),
					DataType.pkcs7.getContentType(),
					certHelper.signCms(data)
				);
			}

			@Override
			boolean matches(String contentType, byte[] data) {
				return true;
			}
		};

		abstract FileResult sign(CertificateHelper certHelper, byte[] data) throws IOException, WSBusinessException;

		abstract boolean matches(String contentType, byte[] data);

		static SignTarget resolve(String contentType, byte[] data) {
			for (SignTarget signTarget : values()) {
				if (signTarget.matches(contentType, data)) {
					return signTarget;
				}
			}
			return PKCS7;
		}

		private static byte[] signXml(CertificateHelper certHelper, byte[] data) throws IOException {
			// Signing works on streams, so the byte array is wrapped and the output is collected
			// in memory; try-with-resources closes both.
			try (var input = new ByteArrayInputStream(data); var output = new ByteArrayOutputStream()) {
				certHelper.sign(input, output);
				return output.toByteArray();
			}
		}

		private static boolean hasContentType(String contentType, String expected) {
			// A case-insensitive prefix match, so a header with parameters after the expected type
			// still matches; null never matches.
			return contentType != null && contentType.regionMatches(true, 0, expected, 0, expected.length());
		}
	}
}
