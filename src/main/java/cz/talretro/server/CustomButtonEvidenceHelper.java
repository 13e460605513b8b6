/*
 * Serves the custom-button API: it resolves a button's link for a set of object ids, streams a
 * stored temporary object, and purges expired temporary objects. Each method starts from this
 * evidence's BL, cast to CustomButtonBLImpl, and the two temporary-object methods reach their BL
 * through it by form id. The download does not read content itself; it returns a callback that
 * copies from the object store only when the caller invokes it with an output stream.
 */
package cz.talretro.server;

import com.sun.jersey.api.NotFoundException;

import cz.talretro.api.CustomButtonEvidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;
import cz.talretro.net.server.objectstore.ObjectStore;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.w.impl.CustomButtonBLImpl;
import cz.talretro.service.w.impl.TempObjectBLImpl;
import cz.talretro.util.FlexiContainer;
import cz.talretro.vo.w.CustomButton;
import cz.talretro.vo.w.TempObject;

import java.net.URI;
import java.util.List;

public class CustomButtonEvidenceHelper extends EvidenceHelper implements CustomButtonEvidence {

	public CustomButtonEvidenceHelper(CompanyContextImpl companyContextImpl,
			int formId, EvidenceType evType, String evName) {
		super(companyContextImpl, formId, evType, evName);
	}

	@Override
	public String generateUrl(RequestArgs requestArgs,
			int customButtonId, List<Integer> objectIds, String callerUrl, URI baseUri) throws WSBusinessException {
		CustomButtonBLImpl buttonsBl = (CustomButtonBLImpl) getVoBL(requestArgs.getRequestContext());
		CustomButton cb = (CustomButton) buttonsBl.findByPk(customButtonId);
		// An unknown button id ends in NotFoundException, whereas downloadTempObject answers an
		// unknown storage key with null.
		if (cb == null) {
			throw new NotFoundException();
		}
		// The link is built from the button's own URL and evidence together with the caller's URL,
		// base URI and the object ids.
		return buttonsBl.resolveLink(cb.getUrl(), callerUrl, cb.getEvidence(), baseUri, objectIds);
	}

	@Override
	public TempObjectResult downloadTempObject(RequestArgs requestArgs, String storageKey) throws WSBusinessException {
		CustomButtonBLImpl buttonsBl = (CustomButtonBLImpl) getVoBL(requestArgs.getRequestContext());
		TempObjectBLImpl tempBl = (TempObjectBLImpl) buttonsBl.getVoBL(30076);
		TempObject tempObject = tempBl.findByStorageKey(storageKey);
		if (tempObject == null) {
			return null;
		}
		// The store and the storage path are captured in final locals, so the lambda can run
		// later, after this method returns, and nothing is read from the store here.
		final ObjectStore objectStore = FlexiContainer.getMainComponent(ObjectStore.class);
		final String storagePath = tempObject.getStoragePath();
		return new TempObjectResult(os -> objectStore.writeTempTo(storagePath, os), tempObject.getContentType());
	}

	@Override
	public int deleteExpiredTempObjects(RequestArgs requestArgs) throws WSBusinessException {
		CustomButtonBLImpl buttonsBl = (CustomButtonBLImpl) getVoBL(requestArgs.getRequestContext());
		TempObjectBLImpl tempBl = (TempObjectBLImpl) buttonsBl.getVoBL(30076);
		// The count returned is whatever deleteExpired reports.
		return tempBl.deleteExpired();
	}
}
