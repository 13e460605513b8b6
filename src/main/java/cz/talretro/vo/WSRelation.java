package cz.talretro.vo;

import java.util.Objects;

/**
 * A relation of an evidence to a sub-evidence: the form id of the sub-evidence, the name the
 * relation (its collection) is published under and the property of the sub-evidence's value
 * object that points to the parent. Relations are used as map keys, so two relations with the
 * same values are equal.
 */
public class WSRelation {

    /**
     * Final fields keep equals and hashCode stable while a relation is a map key.
     */
    private final int formId;
    private final String collectionName;
    private final String fkPropName;

    /**
     * @param formId form id of the sub-evidence
     * @param collectionName name the relation is published under
     * @param fkPropName property of the sub-evidence that points to the parent; {@code null} or
     *            empty when there is none
     */
    public WSRelation(int formId, String collectionName, String fkPropName) {
        this.formId = formId;
        this.collectionName = collectionName;
        this.fkPropName = fkPropName;
    }

    /**
     * A relation without a property pointing to the parent; its sub-evidence finds the parent's
     * records itself.
     *
     * @param formId form id of the sub-evidence
     * @param collectionName name the relation is published under
     */
    public WSRelation(int formId, String collectionName) {
        // Same as passing null for fkPropName. Such a relation is not equal to one with an empty
        // fkPropName.
        this(formId, collectionName, null);
    }

    public int getFormId() {
        return formId;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getFkPropName() {
        return fkPropName;
    }

    /**
     * @return the name the relation is published under; {@code null} when the relation has none
     *         and the caller uses the path of the sub-evidence instead
     */
    public String getRelationOrCollectionName() {
        // Returns collectionName unchanged, including null.
        return collectionName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WSRelation)) {
            return false;
        }
        WSRelation other = (WSRelation) o;
        // All three fields count. Objects.equals lets collectionName and fkPropName be null on
        // both sides.
        return formId == other.formId
                && Objects.equals(collectionName, other.collectionName)
                && Objects.equals(fkPropName, other.fkPropName);
    }

    @Override
    public int hashCode() {
        // Must use the same fields as equals, or equal relations would fall into different hash
        // buckets.
        return Objects.hash(formId, collectionName, fkPropName);
    }

    @Override
    public String toString() {
        return "WSRelation[formId=" + formId + ", collectionName=" + collectionName + ", fkPropName=" + fkPropName + "]";
    }
}
