/*
 * JPA entity for table wpristpravo, with the inherited id stored in column idpristpravo. It links
 * a lazily loaded Role to a form number, a type string and a set of feature names. The feature
 * names are kept as rows of wpristpravofeature, joined on idpristpravo, and the class exposes
 * getters only.
 */
package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Pristupove pravo role k formulari: typ pristupu a povolene funkce.
 */
@Entity
@Table(name = "wpristpravo")
@AttributeOverride(name = "id", column = @Column(name = "idpristpravo"))
public class PristPravo extends WSAbstractValueObject {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idrole")
    private Role role;

    /**
     * Primitive and not nullable, so an unset value is stored as 0 rather than NULL.
     */
    @Column(name = "formid", nullable = false)
    private int formId;

    /** Typ pristupu ({@code typPristPrav.*}). */
    @Column(name = "typek")
    private String typeK;

    /**
     * Starts as an empty set, so a newly built instance returns an empty set rather than null;
     * each element becomes one row of wpristpravofeature.
     */
    @ElementCollection
    @CollectionTable(name = "wpristpravofeature", joinColumns = @JoinColumn(name = "idpristpravo"))
    @Column(name = "feature")
    private Set<String> featuresSet = new HashSet<>();

    public Role getRole() {
        return role;
    }

    public int getFormId() {
        return formId;
    }

    public String getTypeK() {
        return typeK;
    }

    /**
     * @return povolene funkce formulare
     */
    public Set<String> getFeaturesSet() {
        // Returns the entity's own set, so changes made through it change this entity's features.
        return featuresSet;
    }
}
