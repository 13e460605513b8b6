/*
 * JPA entity for one parameter of a Dotaz in table wdotazparam. It holds a code, a type code, a
 * bean key for object values, a default value, a multi-value flag and a required flag, all read
 * through getters.
 */
package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Parametr uzivatelskeho dotazu.
 */
@Entity
@Table(name = "wdotazparam")
@AttributeOverride(name = "id", column = @Column(name = "iddotazparam"))
public class DotazParam extends WSAbstractValueObject {

    /**
     * Owning side of Dotaz.params: the iddotaz column is what links the parameter. Dotaz's set
     * only mirrors this column, so adding to that set alone stores nothing.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iddotaz")
    private Dotaz dotaz;

    /**
     * The code a Dotaz's WQL filter writes as :kod. It is also the key under which
     * Dotaz.getHodnotyParametru holds this parameter's value.
     */
    @Column(name = "kod")
    private String kod;

    @Column(name = "typparamk")
    private String typParamK;

    /** Klic evidence hodnot parametru typu objekt. */
    @Column(name = "beankey")
    private String beanKey;

    /** Vychozi hodnota. */
    @Column(name = "vychozi")
    private String vychozi;

    /** Parametr smi mit vic hodnot. */
    @Column(name = "mohutnostn", nullable = false)
    private boolean mohutnostN;

    /**
     * A primitive boolean with nullable = false, so a new parameter is optional until this is
     * stored as true.
     */
    @Column(name = "povinny", nullable = false)
    private boolean povinny;

    public Dotaz getDotaz() {
        return dotaz;
    }

    public String getKod() {
        return kod;
    }

    public String getTypParamK() {
        return typParamK;
    }

    public String getBeanKey() {
        return beanKey;
    }

    public String getVychozi() {
        return vychozi;
    }

    public boolean isMohutnostN() {
        return mohutnostN;
    }

    public boolean isPovinny() {
        return povinny;
    }
}
