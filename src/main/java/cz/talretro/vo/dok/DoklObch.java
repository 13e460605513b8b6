package cz.talretro.vo.dok;

import cz.talretro.vo.Zamekable;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * Obchodni doklad: nabidka, poptavka a objednavka vydana i prijata podle sloupce {@code modul}.
 */
@Entity
@Table(name = "ddoklobch")
@AttributeOverride(name = "id", column = @Column(name = "iddoklobch"))
public class DoklObch extends DokladAbstract implements Zamekable {

    /** Polozky dokladu v jejich poradi; smazou se s dokladem. */
    @OneToMany(mappedBy = "doklObch", cascade = CascadeType.REMOVE)
    @OrderBy("cisRad")
    private List<PolObch> polozkyDokladu = new ArrayList<>();

    /**
     * Loaded ordered by cisRad. Deleting the document deletes its items, but new PolObch rows have
     * to be persisted on their own.
     */
    public List<PolObch> getPolozkyDokladu() {
        return polozkyDokladu;
    }
}
