package cz.talretro.vo.dok;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Polozka smlouvy.
 */
@Entity
@Table(name = "dpolsmlouvy")
@AttributeOverride(name = "id", column = @Column(name = "idpolsmlouvy"))
public class PolSmlouvy extends WSAbstractValueObject {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idsmlouva")
    private Smlouva smlouva;

    /** Externi polozka smlouvy. */
    @Column(name = "externi", nullable = false)
    private boolean externi;

    public Smlouva getSmlouva() {
        return smlouva;
    }

    public boolean isExterni() {
        return externi;
    }
}
