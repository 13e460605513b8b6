package cz.talretro.vo.vyk;

import cz.talretro.vo.WSViewVo;
import cz.talretro.vo.ucto.ObratAbstract;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Radek obratove predvahy a hlavni knihy (jen pro cteni): mesicni obrat uctu.
 */
@Entity
@Table(name = "uobraty")
@AttributeOverride(name = "id", column = @Column(name = "idobrat"))
@Immutable
public class ObratovaPredvaha extends ObratAbstract implements WSViewVo {
}
