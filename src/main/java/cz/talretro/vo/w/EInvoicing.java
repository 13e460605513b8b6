package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Pripojeni firmy k siti elektronicke fakturace.
 */
@Entity
@Table(name = "weinvoicing")
@AttributeOverride(name = "id", column = @Column(name = "ideinvoicing"))
public class EInvoicing extends WSAbstractValueObject {

    /** Identifikator firmy u brany elektronicke fakturace. */
    @Column(name = "companyuuid")
    private String companyUuid;

    /**
     * The column is nullable, so a company with no stored identifier gives null.
     */
    public String getCompanyUuid() {
        return companyUuid;
    }
}
