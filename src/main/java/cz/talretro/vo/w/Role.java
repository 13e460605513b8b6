/*
 * JPA entity for table wrole, with the id in column idrole, holding a unique code and an
 * access-type string, both readable and writable. getKod fulfils WSKodable, and PristPravo and
 * Uzivatel both point to a Role through column idrole.
 */
package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Role uzivatelu: kod a typ pristupovych prav ({@code typPrav.*}).
 */
@Entity
@Table(name = "wrole")
@AttributeOverride(name = "id", column = @Column(name = "idrole"))
public class Role extends WSAbstractValueObject implements WSKodable {

    @Column(name = "kod", unique = true)
    private String kod;

    @Column(name = "pristupk")
    private String pristupK;

    @Override
    public String getKod() {
        return kod;
    }

    public String getPristupK() {
        return pristupK;
    }

    public void setKod(String kod) {
        this.kod = kod;
    }

    public void setPristupK(String pristupK) {
        this.pristupK = pristupK;
    }
}
