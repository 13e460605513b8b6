/*
 * Serves Priloha attachments as a sub-evidence that can be scoped to a parent value object. When a
 * parent is set, getByPK checks that the attachment's parent property matches the parent or an
 * equivalent object found by getComparableParent. The link, download, preview and thumbnail
 * methods all read through that check. createPriloha copies the upload stream to a temporary file,
 * builds the attachment from it and deletes the file afterwards. getMainThumbnailFor instead opens
 * its own WSBaseService and closes it in a finally block.
 */
package cz.talretro.server;

import cz.talretro.api.AttachmentEvidence;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.FileResult;
import cz.talretro.api.RequestArgs;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.IOrder;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSOrder;
import cz.talretro.service.PrilohableBL;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValidationException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.impl.WSViewBLImpl;
import cz.talretro.service.w.impl.PrilohaBLImpl;
import cz.talretro.util.WSFileUtil;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.WSViewVo;
import cz.talretro.vo.w.Priloha;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentEvidenceHelper extends EvidenceHelperWithParent<WSValueObject> implements AttachmentEvidence {
	private static final Logger LOG = LoggerFactory.getLogger(AttachmentEvidenceHelper.class);

	/**
	 * Parent business object, used by getComparableParent and createPriloha; null when built
	 * through the convenience constructor.
	 */
	private final WSValueObjectBL parentVoBL;

	/**
	 * Convenience constructor with only CompanyContext.
	 * @param companyContext
	 */
	public AttachmentEvidenceHelper(CompanyContextImpl companyContext) {
		// With no parent BL, getPrilohyFormId falls back to form 1029.
		this(companyContext, null, null, null);
	}

	public AttachmentEvidenceHelper(CompanyContextImpl companyContext, WSValueObject parent, PrilohableBL parentVoBL,
			Evidence parentEvidence) {
		super(companyContext, parent, getPrilohyFormId(parentVoBL), EvidenceType.PRILOHA, "prilohy");
		// The cast expects any PrilohableBL given here to also be a WSValueObjectBL.
		this.parentVoBL = (WSValueObjectBL) parentVoBL;
		this.parentEvidence = parentEvidence;
	}

	private static int getPrilohyFormId(PrilohableBL parentVoBL) {
		return parentVoBL != null ? parentVoBL.getPrilohyFormId() : 1029;
	}

	/**
	 * Set only in the constructor and returned by getParentEvidence; null for the convenience
	 * constructor.
	 */
	private final Evidence parentEvidence;

	@Override
	protected List<Priloha> getCollection(WSValueObjectBL voBL) throws WSBusinessException {
		LOG.debug("getCollection(voBL={})", voBL);
		PrilohaBLImpl prilohaBL = (PrilohaBLImpl) voBL;
		// Finds which attachment property refers to the parent's class and reads only the
		// attachments whose property equals getParent(), which must be non-null here.
		String prop = prilohaBL.getPropertyPrilohaFor(getParent().getVoClass());
		WSFilters.WSFilter filter = WSFilters.eq(prop, getParent());
		return prilohaBL.readTO(filter);
	}

	@Override
	public WSValueObject getByPK(WSValueObjectBL voBL, Long id) throws WSBusinessException {
		LOG.debug("getByPK(voBL={}, id={})", voBL, id);
		WSValueObject attachment = super.getByPK(voBL, id);
		// A null result skips the ownership check and is returned as is.
		if (attachment == null) {
			return attachment;
		}

		if (hasParent()) {
			// make sure attachment belongs to parent
			PrilohaBLImpl prilohaBL = (PrilohaBLImpl) voBL;
			String prop = prilohaBL.getPropertyPrilohaFor(getParent().getVoClass());
			Object parentViaAttachmentProperty = attachment.getValue(prop);
			// The parent stored on the attachment may be an equivalent but different object, such
			// as a view or reloaded VO, so the comparison uses the form picked by
			// getComparableParent.
			WSValueObject comparableParent = getComparableParent(parentViaAttachmentProperty);
			// Compares with full equals after the candidate was matched ignoring version; a
			// mismatch raises a localized error carrying the attachment id and parent id.
			if (!comparableParent.equals(parentViaAttachmentProperty)) {
				String errMsg = prilohaBL.getMessage("prilohaNepatriKObjektu",
						"Příloha %p nepatří objektu %p.", new Object[]{id, getParentId()});
				throw new WSBusinessException(errMsg);
			}
		}
		return attachment;
	}

	/**
	 * Decides which object the attachment parent can be compared against: getParent() or
	 * an equivalent object derived from it.
	 * @param attachmentParent attachment parent
	 * @return comparable parent to attachment
	 * @throws WSDaoException error while looking for parent
	 */
	private WSValueObject getComparableParent(Object attachmentParent) throws WSDaoException {
		// Candidates are tried in order: the parent itself, the master bean of a view BL, the VO
		// converted from a view parent, then a fresh findByPk when the BL's class differs. Each
		// candidate is accepted only if equalsIgnoreVersion matches; otherwise getParent() is
		// returned.
		if (getParent().equalsIgnoreVersion(attachmentParent)) {
			return getParent();
		}

		if (parentVoBL instanceof WSViewBLImpl) {
			WSValueObject newParent = (WSValueObject) getParent().getValue(((WSViewBLImpl) parentVoBL).getMasterBeanPropertyName());
			if (newParent.equalsIgnoreVersion(attachmentParent)) {
				return newParent;
			}
		}

		if (getParent() instanceof WSViewVo) {
			WSValueObject newParent = parentVoBL.convertToVo((WSViewVo) getParent());
			if (newParent.equalsIgnoreVersion(attachmentParent)) {
				return newParent;
			}
		}

		// Reloads the parent by id when its object class is not the class the parent BL manages.
		if (parentVoBL.getVoClass() != getParent().getClass()) {
			WSValueObject newParent = parentVoBL.findByPk(getParent().getId());
			if (newParent.equalsIgnoreVersion(attachmentParent)) {
				return newParent;
			}
		}

		return getParent();
	}

	@Override
	public boolean supportPaging(RequestArgs requestArgs) throws WSBusinessException {
		// Reports no paging support, whatever the request arguments.
		return false;
	}

    @Override
    public String getSubEvidenceCollectionName() throws WSBusinessException {
		return "prilohy";
	}

	@Override
	public Evidence getParentEvidence() {
		return parentEvidence;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String getLink(RequestArgs requestArgs, Long id) throws WSBusinessException {
		WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
		// getByPK makes sure the attachment belongs to the parent before its link is returned.
		Priloha priloha = (Priloha) getByPK(voBl, id);
		return priloha.getLink();
	}

	@SuppressWarnings("unchecked")
	@Override
	public FileResult getPriloha(RequestArgs requestArgs, Long id) throws WSBusinessException {
		PrilohaBLImpl<Priloha> voBl = (PrilohaBLImpl<Priloha>) getVoBL(requestArgs.getRequestContext());
		Priloha priloha = (Priloha) getByPK(voBl, id);

		// The content comes from the BL through getPrilohaData, while the preview below reads
		// getPreview from the Priloha itself.
		return new FileResult(priloha.getNazSoub(), priloha.getContentType(), voBl.getPrilohaData(priloha));
	}

	@Override
	public FileResult getPrilohaPreview(RequestArgs requestArgs, Long id) throws WSBusinessException {
		WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
		Priloha priloha = (Priloha) getByPK(voBl, id);
		byte[] data = priloha.getPreview();
		// With no stored preview the method returns null, not an empty FileResult.
		if (data == null) {
			return null;
		}

		return new FileResult(priloha.getNazSoub(), priloha.getContentType(), data);
	}

	@SuppressWarnings("unchecked")
	@Override
	public FileResult getThumbnail(RequestArgs requestArgs, Long id, Integer w, Integer h) throws WSBusinessException {
		LOG.debug("getThumbnail(requestArgs={}, id={}, w={}, h={})", requestArgs, id, w, h);
		PrilohaBLImpl<Priloha> voBl = (PrilohaBLImpl<Priloha>) getVoBL(requestArgs.getRequestContext());
		Priloha priloha = (Priloha) getByPK(voBl, id);
		return getThumbnail(voBl, priloha, w, h);
	}

	@Override
	public FileResult getMainThumbnailFor(String relationName, int relationId, RequestArgs requestArgs, Integer w, Integer h)
			throws WSBusinessException {
		WSBaseService baseSvc = new WSBaseService(1029, null, getProject(requestArgs.getRequestContext()));
		PrilohaBLImpl<Priloha> prilohaBL = (PrilohaBLImpl<Priloha>) baseSvc.getMasterVoBL();
		try {
			// Sets the order for the lookup that follows: mainAttachment descending, then id
			// ascending.
			prilohaBL.setOrder(new IOrder[] { WSOrder.desc("mainAttachment"), WSOrder.asc("id")});
			Priloha priloha = prilohaBL.findAttachmentForRelation(relationName, relationId, "typPrilohy.obrazek");
			if (priloha == null) {
				return null;
			}

			return getThumbnail(prilohaBL, priloha, w, h);
		} finally {
			baseSvc.close();
		}
	}

	private FileResult getThumbnail(PrilohaBLImpl<Priloha> voBl, Priloha priloha, Integer w, Integer h) throws WSBusinessException {
		LOG.debug("getThumbnail(voBl={}, priloha, w={}, h={})", voBl, w, h);
		try {
			byte[] data = voBl.getThumbnailData(priloha, w, h);
			// A null from getThumbnailData is passed on as null; an IOException is wrapped as
			// WSBusinessException.
			if (data == null) {
				return null;
			}

			return new FileResult(priloha.getNazSoub(), priloha.getContentType(), data);
		} catch (IOException e) {
			throw new WSBusinessException(e);
		}
	}

	@Override
	public Long createPriloha(RequestArgs requestArgs, String fileName, String contentType, InputStream data,
			boolean temporary) throws WSBusinessException {
		LOG.debug("createPriloha(requestArgs={}, fileName={}, contentType={}, data, temporary={})",
				requestArgs, fileName, contentType, temporary);

		PrilohaBLImpl prilohaBL = (PrilohaBLImpl) getVoBL(requestArgs.getRequestContext());

		// Without a parent, only temporary attachments may be created.
		if (getParent() == null && !temporary) {
			throw new WSBusinessException(prilohaBL.getMessage("prilohaJenJakoSoucastObjektu",
					"Přílohu lze založit pouze jako součást existujícího objektu."));
		}

		File tempFile = null;
		try {
			// The stream is written to a temp file first because createPrilohaWithMetadata takes a
			// file path.
			tempFile = WSFileUtil.createTempFile("attachment", null, data);

			Priloha newPriloha;
			try {
				// prikladatPrilohu decides the prilozit flag that is passed on to
				// createPrilohaWithMetadata.
				boolean prilozit = prilohaBL.prikladatPrilohu(getParent(), true);
				newPriloha = prilohaBL.createPrilohaWithMetadata(tempFile.getCanonicalPath(), getParent(),
						prilozit, parentVoBL, fileName, contentType, temporary);
			} catch (WSValidationException e) {
				// Validation errors are reported as invalid JSON: the localized text followed by
				// the validation message.
				String msg = prilohaBL.getMessage("invalidJson", "JSON je nevalidní.") + " " + e.getMessage();
				throw new WSBusinessException(msg, e);
			}
			return (long) newPriloha.getId();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// Once the temp file exists it is deleted on every outcome, and the result of delete
			// is ignored.
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}
}
