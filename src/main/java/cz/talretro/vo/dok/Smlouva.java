package cz.talretro.vo.dok;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Where;

/**
 * Smlouva s polozkami; externi polozky jsou polozky smlouvy vedene mimo ni.
 */
@Entity
@Table(name = "dsmlouva")
@AttributeOverride(name = "id", column = @Column(name = "idsmlouva"))
public class Smlouva extends WSAbstractValueObject implements WSKodable {

    @Column(name = "kod")
    private String kod;

    @OneToMany(mappedBy = "smlouva")
    @Where(clause = "externi = false")
    private Set<PolSmlouvy> polozkySmlouvy = new HashSet<>();

    @OneToMany(mappedBy = "smlouva")
    @Where(clause = "externi = true")
    private Set<PolSmlouvy> polozkySmlouvyExt = new HashSet<>();

    @Override
    public String getKod() {
        return kod;
    }

    public Set<PolSmlouvy> getPolozkySmlouvy() {
        return polozkySmlouvy;
    }

    public Set<PolSmlouvy> getPolozkySmlouvyExt() {
        return polozkySmlouvyExt;
    }
}
