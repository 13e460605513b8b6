package cz.talretro.vo.cen;

import cz.talretro.vo.WSViewVo;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Radek vypisu ceniku (jen pro cteni) nad tabulkou ceniku.
 */
@Entity
@Table(name = "ccenik")
@AttributeOverride(name = "id", column = @Column(name = "idcenik"))
@Immutable
public class CenikView extends CenikAbstract<CenikView> implements WSViewVo {
}
