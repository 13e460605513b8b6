/*
 * Evidence helper for automations that adds run-history paging and deletion with a warning result
 * on top of the generic evidence operations. Each import publishes a server URL to
 * AutomationBLImpl for its duration and clears it afterwards. deleteWithWarningResult relies on
 * the same BL instance reporting the warning of the delete it has just run.
 */
package cz.talretro.server.automation;

import cz.talretro.api.AutomationEvidence;
import cz.talretro.api.DataType;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportResultMessage;
import cz.talretro.api.ImportStats;
import cz.talretro.api.ParametersHolder;
import cz.talretro.api.RequestArgs;
import cz.talretro.server.CompanyContextImpl;
import cz.talretro.server.EvidenceHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.w.impl.AutomationBLImpl;
import cz.talretro.stapler.export.ImportResultWriter;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;
import javax.xml.stream.XMLStreamException;

public class AutomationEvidenceHelper extends EvidenceHelper implements AutomationEvidence {
	private static final int DEFAULT_HISTORY_LIMIT = 20;
	/**
	 * Explicit server URL; when set, it takes precedence over the one derived from the request
	 * URI.
	 */
	private String serverUrl;

	public AutomationEvidenceHelper(final CompanyContextImpl companyContext, final int formId, final EvidenceType evidenceType, final String evidenceName) {
		super(companyContext, formId, evidenceType, evidenceName);
	}

	public void setServerUrlForRequest(final String serverUrl) {
		this.serverUrl = serverUrl;
	}

	@Override
	public Evidence.ImportResultWrapper importData(final RequestArgs requestArgs, final UriInfo uriInfo, final ParametersHolder parameters, final boolean dryRun, final boolean failOnWarning, final Long id, final DataType resultDataType, final DataType dataType, final byte[] data) throws WSBusinessException {
		// Published before delegating and cleared in the finally block, so a failing import does
		// not leave the URL set for later work.
		AutomationBLImpl.setRequestServerUrl(resolveServerUrl(uriInfo));
		try {
			return super.importData(requestArgs, uriInfo, parameters, dryRun, failOnWarning, id, resultDataType, dataType, data);
		} finally {
			AutomationBLImpl.clearRequestServerUrl();
		}
	}

	private String resolveServerUrl(final UriInfo uriInfo) {
		if (serverUrl != null) {
			return serverUrl;
		}
		if (uriInfo != null) {
			final URI baseUri = uriInfo.getBaseUri();
			final String companyId = getCompanyContext().getCompanyId();
			// Keeps only the scheme and authority of the base URI, dropping any base path, and
			// appends "/c/" plus the company id; with no explicit URL and no UriInfo the result is
			// null.
			return baseUri.getScheme() + "://" + baseUri.getAuthority() + "/c/" + companyId;
		}
		return null;
	}

	public String getRunHistory(final RequestArgs requestArgs, final Long id, final Integer offset, final Integer limit) throws WSBusinessException {
		final AutomationBLImpl bl = (AutomationBLImpl) getVoBL(requestArgs.getRequestContext());
		// A null offset means 0 and a null limit means DEFAULT_HISTORY_LIMIT, which is 20.
		return bl.getRunHistory(id, offset != null ? offset : 0, limit != null ? limit : DEFAULT_HISTORY_LIMIT);
	}

	public Evidence.ImportResultWrapper deleteWithWarningResult(final RequestArgs requestArgs, final Long id, final MediaType resultType) throws WSBusinessException {
		final AutomationBLImpl bl = (AutomationBLImpl) getVoBL(requestArgs.getRequestContext());
		delete(requestArgs, id, bl);
		// Read right after the delete and from the same BL instance, so it reflects this deletion;
		// when there is no warning the method returns null.
		final AutomationBLImpl.DeleteWarning warning = bl.getLastDeleteWarning();
		return warning == null ? null : createDeleteWarningResult(id, warning, resultType);
	}

	/**
	 * Builds a one-record result holding the warning text and a deleted count of one, serialized
	 * as JSON or XML according to resultType; serialization errors are rethrown as
	 * WSBusinessException.
	 */
	private Evidence.ImportResultWrapper createDeleteWarningResult(final Long id, final AutomationBLImpl.DeleteWarning warning, final MediaType resultType) throws WSBusinessException {
		final ImportResult result = new ImportResult();
		result.setId(id.intValue());
		result.getWarnings().add(new ImportResultMessage(warning.getMessage()));
		final ImportStats stats = new ImportStats();
		stats.incDeleted();
		try {
			final String jsonOrXml = ImportResultWriter.createJsonOrXmlResult(true, Collections.singletonList(result), stats, resultType);
			return new Evidence.ImportResultWrapper(id.intValue(), false, true, jsonOrXml, resultType, Collections.singletonList(result));
		} catch (final IOException | XMLStreamException e) {
			throw new WSBusinessException(e);
		}
	}
}
