package cz.talretro.vo.mzdy;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Hlavicka pracovniho pomeru; udaje pracovniho pomeru platne v obdobich nese {@link PracPom}.
 */
@Entity
@Table(name = "mpracpomhlav")
@AttributeOverride(name = "id", column = @Column(name = "idpracpomhlav"))
public class PracPomHlav extends WSAbstractValueObject {
}
