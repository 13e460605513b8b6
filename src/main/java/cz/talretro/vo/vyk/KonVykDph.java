package cz.talretro.vo.vyk;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSViewVo;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Radek kontrolniho hlaseni DPH (jen pro cteni).
 */
@Entity
@Table(name = "vkonvykdph")
@AttributeOverride(name = "id", column = @Column(name = "idkonvykdph"))
@Immutable
public class KonVykDph extends WSAbstractValueObject implements WSViewVo {
}
