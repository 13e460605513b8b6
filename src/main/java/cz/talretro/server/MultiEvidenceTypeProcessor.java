/*
 * Builds, on first use, a shared static map from each value-object class to the evidence types
 * whose view forms resolve to it, then answers lookups by class with those types or their paths.
 * Both lookups call the synchronized init first.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.service.EvidenceTypeMapping;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSValueObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MultiEvidenceTypeProcessor {


	// value object class -> all evidence types backed by that class, built lazily
	static Map<Class<? extends WSValueObject>,Set<EvidenceType>> reverseMap;
	
	/**
	 * Synchronized so only one thread fills the map; once it is set, the null check makes later
	 * calls return at once.
	 */
	private static synchronized void initCache(WSBaseService baseService) {
		
		if (reverseMap==null) {
			reverseMap=new HashMap<Class<? extends WSValueObject>,Set<EvidenceType>>();
			for (EvidenceTypeMapping etm : EvidenceTypeMapping.mappings.values()) {
				WSValueObjectBL voBL = baseService.getVoBL(etm.getViewFormIdForEvidenceType(etm.getEvidenceType()));
				// Several evidence types can share one class, so two mappings whose view forms
				// resolve to the same class end up in one set.
				Set<EvidenceType> list = reverseMap.get(voBL.getVoClass());
				if (list==null) {
					list = new HashSet<EvidenceType>();
					reverseMap.put(voBL.getVoClass(), list);
				}
				
				list.add(etm.getEvidenceType());
			}
		}
	}
	
	public static Set<EvidenceType> getEvidenceSubTypes(WSBaseService baseService, Class vo) {
		initCache(baseService);
		return reverseMap.get(vo);
	}
	public static Set<String> getEvidenceSubTags(WSBaseService baseService, Class vo) {
		initCache(baseService);
		Set<String> list=new HashSet<String>();
		Set<EvidenceType> ev=reverseMap.get(vo);
		// A class with no mapped evidence types gives null, not an empty set.
		if (ev==null) {
			
			return null;
		}
		for (EvidenceType e : ev) {
			list.add(e.getPath());
		}
		return list;
	}

}
