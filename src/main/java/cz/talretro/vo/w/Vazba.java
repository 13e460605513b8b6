package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Uzivatelska vazba mezi dvema zaznamy; strana A je dana klicem evidence a id zaznamu.
 */
@Entity
@Table(name = "wvazba")
@AttributeOverride(name = "id", column = @Column(name = "idvazba"))
public class Vazba extends WSAbstractValueObject {

    /**
     * Together with idTabA it identifies the record on side A.
     */
    @Column(name = "beankeya")
    private String beanKeyA;

    /**
     * Primitive and required, so an unset value reads as 0, never null.
     */
    @Column(name = "idtaba", nullable = false)
    private int idTabA;

    public String getBeanKeyA() {
        return beanKeyA;
    }

    public int getIdTabA() {
        return idTabA;
    }
}
