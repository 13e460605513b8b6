package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Prijata elektronicka faktura, ktera ceka u brany elektronicke fakturace na import. Radek se
 * cte z brany; mapovani popisuje jeho vlastnosti, tabulka zustava prazdna. Id je poradi ve vypisu.
 */
@Entity
@Immutable
@Table(name = "wefakturakimportu")
@AttributeOverride(name = "id", column = @Column(name = "idefakturakimportu"))
public class EFakturaKImportu extends WSAbstractValueObject {

    @Column(name = "inboxref")
    private String inboxRef;

    /**
     * No-argument constructor required by JPA; not for application code.
     */
    protected EFakturaKImportu() {
    }

    /**
     * The id is the position in the listing, not a database key. inboxRef names the document in
     * the gateway inbox.
     */
    public EFakturaKImportu(int id, String inboxRef) {
        setId(id);
        this.inboxRef = inboxRef;
    }

    /**
     * @return oznaceni dokumentu ve schrance brany
     */
    public String getInboxRef() {
        return inboxRef;
    }
}
