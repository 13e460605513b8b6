/*
 * Serves bank payment orders: it exports an order as a downloadable file, sends it online, or
 * reverts its sent state, all through the PrikazBLImpl obtained for the request. Both sending
 * paths first refuse an order already marked sent and optionally override the header due-date
 * flag. They then prepare the order and mark it sent only once its content was produced or
 * delivered.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.FileResult;
import cz.talretro.api.PrikazEvidence;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.dok.impl.BspBLImpl;
import cz.talretro.service.eban.impl.Pain001Helper;
import cz.talretro.service.eban.impl.PrikazBLImpl;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.eban.Prikaz;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrikazEvidenceHelper extends EvidenceHelper implements PrikazEvidence {
	static final Logger LOG = LoggerFactory.getLogger(PrikazEvidenceHelper.class);
    
    public PrikazEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
    }

    @Override
    public FileResult getPrikaz(WSIdable prikazIdable, Boolean datSplatZHlavicky, RequestArgs requestArgs) throws WSBusinessException
    {
    	PrikazBLImpl prikazBl = (PrikazBLImpl) getVoBL(requestArgs.getRequestContext());
    	Prikaz prikaz = (Prikaz) prikazIdable;
    	validatePrikaz(prikazBl, prikaz);
        if (datSplatZHlavicky != null) {
            prikaz.setDatSplatZHlavicky(datSplatZHlavicky);
        }
        prikazBl.pripravOdeslani(prikaz);
		// The file body is the generated text encoded as UTF-8, produced before the file name is
		// filled in.
		byte[] prikazData = prikazBl.generujDoRetezce(prikaz, null)
			.getBytes(StandardCharsets.UTF_8);
		
		// For banks using the XSLT format, the pain.001 helper fills in the file name; otherwise
		// the name already on the order is used.
		if (PrikazBLImpl.isXsltPrikaz(prikaz.getBanka())) {
			Pain001Helper helper = prikazBl.getPain001Helper(prikaz);
			helper.fillJmenoSouboru(prikaz);
		}

		prikazBl.oznacJakoOdeslany(prikaz);
    	return new FileResult(prikaz.getJmenoSoub(), "application/octet-stream", prikazData);
    }

    @Override
    public void sendPrikazFio(WSIdable prikazIdable, Boolean datSplatZHlavicky, RequestArgs requestArgs) throws WSBusinessException
    {
    	PrikazBLImpl prikazBl = (PrikazBLImpl) getVoBL(requestArgs.getRequestContext());
    	Prikaz prikaz = (Prikaz) prikazIdable;
    	// The online-specific check runs before the generic already-sent check; a non-null message
    	// means the order can't be sent and becomes the exception text.
    	String errMsg = prikazBl.validatePrikazPredOdeslanimAsFio(prikaz);
    	if (errMsg != null) {
    		throw new WSBusinessException(errMsg);
    	}
    	validatePrikaz(prikazBl, prikaz);
        if (datSplatZHlavicky != null) {
            prikaz.setDatSplatZHlavicky(datSplatZHlavicky);
        }
        prikazBl.pripravOdeslani(prikaz);
		prikazBl.generujDoRetezce(prikaz, ".");
		File out = prikazBl.generujDoSouboru(prikaz);
		// The order is marked sent only if sendOnline returns normally, and the generated file is
		// deleted whether or not sending succeeds.
		try {
			prikazBl.sendOnline(prikaz, out);
			prikazBl.oznacJakoOdeslany(prikaz);
		} finally {
			out.delete();
		}
    }

    private void validatePrikaz(PrikazBLImpl prikazBl, Prikaz prikaz) throws WSBusinessException
    {
    	// Guards both sending paths against sending the same order twice.
    	if ((prikazBl.isOdeslano(prikaz))) {
        	String msg = prikazBl.getMessage("prikazOdeslanNeniMozneOpakovat",
        		"Příkaz není možné odeslat, protože je již odeslán.");
        	throw new WSBusinessException(msg);
        }
    }

	/**
	 * Returns null for a null id. Otherwise it reads the bank account through the BL for form
	 * 13020, and throwIfNull raises WSObjectNotFoundException when no account has that id.
	 */
	protected Bsp readUcetOrNull(Integer bankovniUcetId, RequestContext requestContext) throws WSDaoException
	{
		if (bankovniUcetId == null) {
			return null;
		}
    	BspBLImpl bankaBl = (BspBLImpl) getVoBL(requestContext)
    		.<Bsp>getVoBL(13020);
        Bsp ucet = bankaBl
        	.findFirstTO(WSFilters.eq("id", bankovniUcetId));
        WSObjectNotFoundException.throwIfNull(ucet, bankovniUcetId, bankaBl.getVoClass().getSimpleName());
        return ucet;
	}

	@Override
	public void zrusitOdeslani(WSIdable prikazIdable, RequestArgs requestArgs) throws WSBusinessException {
    	Prikaz prikaz = (Prikaz) prikazIdable;
    	// Only an order whose state key equals elPrikazStav.odeslan, ignoring case, is reverted;
    	// any other state is left untouched without an error.
    	if ("elPrikazStav.odeslan".equalsIgnoreCase(prikaz.getStavPrikazK())) {
	    	PrikazBLImpl prikazBl = (PrikazBLImpl) getVoBL(requestArgs.getRequestContext());
	    	prikazBl.zrusOdeslani(prikaz);
    	}
	}
}
