/*
 * Creates one auxiliary tax document for a source invoice inside the invoice BL's doBusinessTask.
 * It returns that document's id and evidence type with a localized message naming its code.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.GenerovaniPomDoklPoSplatnosti;
import cz.talretro.api.NeuhrazenePoSplatnostiEvidence;
import cz.talretro.api.RequestArgs;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.DoklFakBLImpl;
import cz.talretro.service.dok.impl.splatnost.NeuhrazenePoSplatnostiHelper;
import cz.talretro.vo.dok.DoklFak;

import java.util.Collections;

import org.apache.commons.lang3.tuple.Pair;

public class NeuhrazenePoSplatnostiEvidenceHelper extends NeuhrazenePoSplatnostiAbstractEvidenceHelper
		implements NeuhrazenePoSplatnostiEvidence {

	public NeuhrazenePoSplatnostiEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType,
			String evidenceName) {
		super(companyContext, formId, evidenceType, evidenceName);
	}

	/**
	 * zdrojFakId must be non-null because it is unboxed. Unlike the variant in
	 * NeuhrazenePoSplatnosti2EvidenceHelper, no payment is involved and exactly one document is
	 * expected. The result list always has one element, whose evidence type is null for modules
	 * that are neither TXP nor TXZ.
	 */
	@Override
	public GenerovaniPomDoklPoSplatnosti generujNeuhrFakVraceniDph(Long zdrojFakId, Integer mesic, Integer ctvrtleti,
			Integer rok, Double koeficient, RequestArgs requestArgs) throws WSBusinessException {
		WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
		DoklFakBLImpl doklFakBl = (DoklFakBLImpl) voBl.getVoBL(30004);
		NeuhrazenePoSplatnostiHelper poSplatnostiHelper = new NeuhrazenePoSplatnostiHelper(voBl);
		DoklFak zdrojFak = doklFakBl.findByPk(zdrojFakId.intValue());

		DoklFak pomDokl = doklFakBl.doBusinessTask(
				() -> poSplatnostiHelper.vytvorDoklVraceniDph(zdrojFak, mesic, ctvrtleti, rok, koeficient));
		String msg = voBl.getMessage("neuhrPoSplatnostiVygenerovanDokladVraceniDph",
				"Byl vygenerován doklad vrácení DPH %p.", pomDokl.getKod());
		return new GenerovaniPomDoklPoSplatnosti(Collections.singletonList(Pair.of(pomDokl.getId(),
				NeuhrazenePoSplatnostiAbstractEvidenceHelper.getDokladEvidenceTypeForTax(pomDokl.getModul()))), msg, null);
	}
}
