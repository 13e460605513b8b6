package cz.talretro.api;

/**
 * Popis virtuální evidence (přehled nebo podání nad jiným formulářem); je to vždy
 * {@link EvidenceKind#REPORT}.
 */
public class VirtualEvidenceDescriptor extends AbstractEvidenceDescriptor {

    public VirtualEvidenceDescriptor(VirtualEvidenceType evidenceType, String nazev, ImportStatus importStatus,
            String code, String translationKey, boolean evidenceAccess) {
        super(evidenceType, nazev, importStatus, code, translationKey, evidenceAccess);
    }

    @Override
    public EvidenceKind getEvidenceKind() {
        // Always returns REPORT, whatever the evidence type, because virtual evidences have no
        // records of their own.
        return EvidenceKind.REPORT;
    }
}
