package cz.talretro.vo.ucto;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;
import cz.talretro.vo.WSModulable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Predpis zauctovani (typ ucetni operace) dokladu modulu.
 */
@Entity
@Table(name = "utypucop")
@AttributeOverride(name = "id", column = @Column(name = "idtypucop"))
public class TypUcOp extends WSAbstractValueObject implements WSKodable, WSModulable {

    @Column(name = "kod")
    private String kod;

    /** Modul dokladu, napr. {@code FAV}. */
    @Column(name = "modul")
    private String modul;

    @Override
    public String getKod() {
        return kod;
    }

    public String getModul() {
        return modul;
    }
}
