/*
 * Creates auxiliary tax documents for one source invoice and an optional payment. It runs the
 * creation inside the invoice BL's doBusinessTask and reports each document's id and evidence
 * type, along with a localized message listing their codes.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.GenerovaniPomDoklPoSplatnosti;
import cz.talretro.api.NeuhrazenePoSplatnosti2Evidence;
import cz.talretro.api.RequestArgs;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.DoklFakBLImpl;
import cz.talretro.service.dok.impl.DoklIntBLImpl;
import cz.talretro.service.dok.impl.splatnost.NeuhrazenePoSplatnostiHelper;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class NeuhrazenePoSplatnosti2EvidenceHelper extends NeuhrazenePoSplatnostiAbstractEvidenceHelper
		implements NeuhrazenePoSplatnosti2Evidence {

	public NeuhrazenePoSplatnosti2EvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType,
			String evidenceName) {
		super(companyContext, formId, evidenceType, evidenceName);
	}

	/**
	 * zdrojFakId must be non-null because it is unboxed. The invoice BL (30004) and the helper
	 * share the voBl from getVoBL, which has already rebuilt its parameters.
	 */
	@Override
	public GenerovaniPomDoklPoSplatnosti generujNeuhrFakUplatneniDph(Long zdrojFakId, Long uhradaId, Integer mesic, Integer ctvrtleti,
			Integer rok, Double koeficient, RequestArgs requestArgs) throws WSBusinessException {
		WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
		DoklFakBLImpl doklFakBl = (DoklFakBLImpl) voBl.getVoBL(30004);
		NeuhrazenePoSplatnostiHelper poSplatnostiHelper = new NeuhrazenePoSplatnostiHelper(voBl);
		DoklFak zdrojFak = doklFakBl.findByPk(zdrojFakId.intValue());

		DoklIntBLImpl doklIntBl = (DoklIntBLImpl) voBl.getVoBL(30005);
		// A null uhradaId passes no payment to the helper rather than looking one up.
		DoklInt uhrada = uhradaId == null ? null : doklIntBl.findByPk(uhradaId.intValue());

		List<Pair<Integer, EvidenceType>> generatedDocs = new ArrayList<>();
		List<String> generatedCodes = new ArrayList<>();
		// The helper may return several documents; all are created inside one doBusinessTask call.
		List<DoklFak> pomDokls = doklFakBl.doBusinessTask(
				() -> poSplatnostiHelper.vytvorDoklUplatneniDph(zdrojFak, uhrada, mesic, ctvrtleti, rok, koeficient));

		for (DoklFak pomDokl : pomDokls) {
			// The evidence type is null for modules that are neither TXP nor TXZ, and it is stored
			// as null in the pair.
			generatedDocs.add(Pair.of(pomDokl.getId(), NeuhrazenePoSplatnostiAbstractEvidenceHelper.getDokladEvidenceTypeForTax(pomDokl.getModul())));
			generatedCodes.add(pomDokl.getKod());
		}

		// An empty result is not an error: it returns an empty list with a localized no-payments
		// message.
		if (generatedDocs.isEmpty()) {
			return new GenerovaniPomDoklPoSplatnosti(Collections.emptyList(), voBl.getMessage(
					"neuhrPoSplatnostiZadneUhradyKZpracovani", "Nebyly nalezeny žádné úhrady ke zpracování."), null);
		}

		// Codes are joined with a comma and space, for example "A1, A2", and passed as the single
		// message argument.
		String codesList = String.join(", ", generatedCodes);
		String msg = voBl.getMessage("neuhrPoSplatnostiVygenerovanyDokladyVraceniDph",
				"Byly vygenerovány doklady vrácení DPH: %p.", codesList);
		return new GenerovaniPomDoklPoSplatnosti(generatedDocs, msg, null);
	}
}
