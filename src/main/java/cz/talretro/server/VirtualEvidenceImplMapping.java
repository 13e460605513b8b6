package cz.talretro.server;

import cz.talretro.api.VirtualEvidence;
import cz.talretro.api.VirtualEvidenceType;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper třida pro implementační mapování {@link VirtualEvidenceType} do implementačních tříd 
 * {@link VirtualEvidence}.
 */
public final class VirtualEvidenceImplMapping {

	/**
	 * Maps each primary path and every alias path to the implementing class; a duplicate path
	 * keeps the class put last.
	 */
	private static final Map<String, Class<? extends VirtualEvidence>> MAPPING;

	static {
		MAPPING = new HashMap<>();
		// Any implementation class that cannot be loaded makes class initialization fail, so this
		// mapping can never exist half-filled.
		try {
			for (VirtualEvidenceType evidenceType : VirtualEvidenceType.values()) {
				@SuppressWarnings("unchecked")
				Class<? extends VirtualEvidence> clazz = (Class<? extends VirtualEvidence>) Class
						.forName(evidenceType.getImplClass());
				MAPPING.put(evidenceType.getPath(), clazz);
				for (String aliasPath : evidenceType.getAliasPaths()) {
					MAPPING.put(aliasPath, clazz);
				}
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private VirtualEvidenceImplMapping() {
	}

	/**
	 * Vrací novou instanci {@link VirtualEvidence} pro danou cestu (nebo alias) evidence a kontext firmy.
	 * Případně vrací null, pokud pro cestu žádná evidence není.
	 */
	public static VirtualEvidence getInstanceFor(String id, CompanyContextImpl companyContext) {

		// Each call builds a new instance, so the implementation needs a public constructor that
		// takes only CompanyContextImpl.
		Class<? extends VirtualEvidence> clazz = MAPPING.get(id);

		if (clazz != null) {
			try {
				return clazz.getConstructor(CompanyContextImpl.class).newInstance(companyContext);
			} catch (Exception e) {
				// Both a missing constructor and a constructor failure come out as an unchecked
				// exception.
				throw new RuntimeException(e);
			}
		}

		return null;
	}
}
