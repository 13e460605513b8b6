/*
 * Read-only mapping of the same dsmlouva table and id column as Smlouva, marked Immutable so
 * Hibernate does not write changes made to it back. It exposes only the two filtered line sets.
 */
package cz.talretro.vo.dok;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSViewVo;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Where;

/**
 * Radek vypisu smluv (jen pro cteni) nad tabulkou smluv.
 */
@Entity
@Table(name = "dsmlouva")
@AttributeOverride(name = "id", column = @Column(name = "idsmlouva"))
@Immutable
public class SmlouvaView extends WSAbstractValueObject implements WSViewVo {

    /**
     * Unidirectional one-to-many keyed by idsmlouva in dpolsmlouvy; insertable and updatable false
     * stop this side from writing the foreign key, and the Where clause keeps only externi false
     * lines.
     */
    @OneToMany
    @JoinColumn(name = "idsmlouva", insertable = false, updatable = false)
    @Where(clause = "externi = false")
    private Set<PolSmlouvy> polozkySmlouvy = new HashSet<>();

    @OneToMany
    @JoinColumn(name = "idsmlouva", insertable = false, updatable = false)
    @Where(clause = "externi = true")
    private Set<PolSmlouvy> polozkySmlouvyExt = new HashSet<>();

    public Set<PolSmlouvy> getPolozkySmlouvy() {
        return polozkySmlouvy;
    }

    public Set<PolSmlouvy> getPolozkySmlouvyExt() {
        return polozkySmlouvyExt;
    }
}
