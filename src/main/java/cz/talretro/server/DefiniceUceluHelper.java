/*
 * An evidence helper whose only change is to append a "uzivatele" relation on form id 20024 to the
 * visible relations list, editing the given list in place.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSRelation;

import java.util.List;

public class DefiniceUceluHelper extends EvidenceHelper {
	public DefiniceUceluHelper(CompanyContextImpl companyContextImpl,
			int formId, EvidenceType evType, String evName) {
		super(companyContextImpl, formId, evType, evName);
	}

	@Override
	protected void modifyVisibleRelations(List<WSRelation> relations, WSValueObjectBL voBL) {
		relations.add(new WSRelation(20024, "uzivatele", null));
	}
}
