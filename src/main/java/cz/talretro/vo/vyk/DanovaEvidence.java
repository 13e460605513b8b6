package cz.talretro.vo.vyk;

import cz.talretro.vo.WSViewVo;
import cz.talretro.vo.ucto.DanEvidAbstract;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Radek vykazu danove evidence (jen pro cteni).
 */
@Entity
@Table(name = "udanevid")
@AttributeOverride(name = "id", column = @Column(name = "iddanevid"))
@Immutable
public class DanovaEvidence extends DanEvidAbstract implements WSViewVo {
}
