package cz.talretro.api;

/**
 * Popis akční evidence, která jen spouští akci; je to vždy {@link EvidenceKind#EVIDENCE_ACTION}.
 */
public class ActionEvidenceDescriptor extends AbstractEvidenceDescriptor {

    /**
     * Only ActionEvidenceType is accepted, so the kind returned below always matches the type.
     */
    public ActionEvidenceDescriptor(ActionEvidenceType evidenceType, String nazev, ImportStatus importStatus,
            String code, String translationKey, boolean evidenceAccess) {
        super(evidenceType, nazev, importStatus, code, translationKey, evidenceAccess);
    }

    @Override
    public EvidenceKind getEvidenceKind() {
        return EvidenceKind.EVIDENCE_ACTION;
    }
}
