/*
 * JPA entity for a workflow definition in table wactdefinice, with its id in column idactdefinice.
 * The unique kod is the WSKodable code, kod and nazev can be changed, and bpmn has only a getter.
 */
package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Definice workflow: kod (klic definice procesu), nazev a BPMN, ze ktereho byla nasazena.
 */
@Entity
@Table(name = "wactdefinice")
@AttributeOverride(name = "id", column = @Column(name = "idactdefinice"))
public class ActDefinice extends WSAbstractValueObject implements WSKodable {

    @Column(name = "kod", unique = true)
    private String kod;

    @Column(name = "nazev")
    private String nazev;

    /**
     * An unbounded text column (length Integer.MAX_VALUE with columnDefinition text), so a whole
     * BPMN document fits. With nullable = false, a row without it is rejected.
     */
    @Column(name = "bpmn", nullable = false, length = Integer.MAX_VALUE, columnDefinition = "text")
    private String bpmn;

    @Override
    public String getKod() {
        return kod;
    }

    public void setKod(String kod) {
        this.kod = kod;
    }

    public String getNazev() {
        return nazev;
    }

    public void setNazev(String nazev) {
        this.nazev = nazev;
    }

    public String getBpmn() {
        return bpmn;
    }
}
