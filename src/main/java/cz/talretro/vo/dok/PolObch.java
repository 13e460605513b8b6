package cz.talretro.vo.dok;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Polozka obchodniho dokladu.
 */
@Entity
@Table(name = "dpolobch")
@PrimaryKeyJoinColumn(name = "idpolobch")
public class PolObch extends PolDokl {

    /** Stav objednani polozky, napr. {@code objednat.objednano}. */
    @Column(name = "objednatk")
    private String objednatK;

    public String getObjednatK() {
        return objednatK;
    }
}
