package cz.talretro.vo.vyk;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSViewVo;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Radek souhrnneho hlaseni (jen pro cteni).
 */
@Entity
@Table(name = "vsouhrnnehlaseni")
@AttributeOverride(name = "id", column = @Column(name = "idsouhrnnehlaseni"))
@Immutable
public class SouhrnneHlaseni extends WSAbstractValueObject implements WSViewVo {
}
