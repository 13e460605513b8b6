package cz.talretro.service;

import cz.talretro.api.ActionEvidenceType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Form ids of the action evidences; the form decides the user's right to run the action.
 */
public final class ActionEvidenceTypeMapping {

    /**
     * Action evidence types without an entry have no form id here.
     */
    private static final Map<ActionEvidenceType, Integer> FORM_IDS = new EnumMap<>(ActionEvidenceType.class);

    static {
        FORM_IDS.put(ActionEvidenceType.PREPOCET_SKLADU, 1014);
        FORM_IDS.put(ActionEvidenceType.REALIZACE_POZADAVKU, 1040);
        FORM_IDS.put(ActionEvidenceType.PREPOCET_OBRATU, 30008);
        FORM_IDS.put(ActionEvidenceType.PREPOCET_DAN_EVID, 30057);
    }

    private ActionEvidenceTypeMapping() {
    }

    /**
     * @return the form id of the action evidence
     */
    public static int getFormId(ActionEvidenceType evidenceType) {
        // Unboxing a missing entry throws NullPointerException. This happens for a null type or an
        // unmapped one.
        return FORM_IDS.get(evidenceType);
    }
}
