package cz.talretro.vo.mzdy;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Osoba (zamestnanec) evidence mezd.
 */
@Entity
@Table(name = "mosoba")
@AttributeOverride(name = "id", column = @Column(name = "idosoba"))
public class Osoba extends WSAbstractValueObject {
}
