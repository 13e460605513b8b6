package cz.talretro.vo.adr;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Udalost adresare evidence {@code adrUdalostMaj}.
 */
@Entity
@DiscriminatorValue("maj")
public class AdrUdalostMaj extends AdrUdalostAbstract {
}
