package cz.talretro.vo.skl;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSViewVo;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Polozka inventury (jen pro cteni).
 */
@Entity
@Table(name = "spolinventury")
@AttributeOverride(name = "id", column = @Column(name = "idpolinventury"))
@Immutable
public class PolInventuraView extends WSAbstractValueObject implements WSViewVo {
}
