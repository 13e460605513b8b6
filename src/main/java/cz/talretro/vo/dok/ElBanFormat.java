package cz.talretro.vo.dok;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Format elektronickeho bankovnictvi (vypisu nebo prikazu k uhrade).
 */
@Entity
@Table(name = "delbanformat")
@AttributeOverride(name = "id", column = @Column(name = "idelbanformat"))
public class ElBanFormat extends WSAbstractValueObject implements WSKodable {

    /**
     * Bsp refers to a format twice, once for statements and once for payment orders; kod has no
     * unique constraint here.
     */
    @Column(name = "kod")
    private String kod;

    /** Format souboru vypisu; {@code null} = format vypisy nenacita. */
    @Column(name = "formatvypis")
    private String formatVypis;

    @Override
    public String getKod() {
        return kod;
    }

    public String getFormatVypis() {
        return formatVypis;
    }
}
