package cz.talretro.api;

import java.util.List;

/**
 * Strom evidencí exportu / importu: evidence pod svým identifikátorem (jméno vlastnosti nebo
 * jméno typu u kořene) a evidence jejích vnořených kolekcí.
 */
public class EvidenceTypeTree {

    /**
     * The identifier is the property name, or the type name at the root.
     */
    private final String identifier;
    private final EvidenceType evidenceType;
    /**
     * The list passed in is kept, not copied, so later changes to it show through getChildren.
     */
    private final List<EvidenceTypeTree> children;

    public EvidenceTypeTree(String identifier, EvidenceType evidenceType, List<EvidenceTypeTree> children) {
        this.identifier = identifier;
        this.evidenceType = evidenceType;
        this.children = children;
    }

    public String getIdentifier() {
        return identifier;
    }

    public EvidenceType getEvidenceType() {
        return evidenceType;
    }

    public List<EvidenceTypeTree> getChildren() {
        return children;
    }
}
