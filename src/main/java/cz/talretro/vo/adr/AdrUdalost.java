package cz.talretro.vo.adr;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Udalost adresare evidence {@code adrUdalost}.
 */
@Entity
@DiscriminatorValue("adr")
public class AdrUdalost extends AdrUdalostAbstract {
}
