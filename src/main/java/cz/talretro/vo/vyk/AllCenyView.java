package cz.talretro.vo.vyk;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSViewVo;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Radek prehledu individualnich cen firmy nebo cenikove skupiny (jen pro cteni).
 */
@Entity
@Table(name = "vcenyview")
@AttributeOverride(name = "id", column = @Column(name = "idcenyview"))
@Immutable
public class AllCenyView extends WSAbstractValueObject implements WSViewVo {
}
