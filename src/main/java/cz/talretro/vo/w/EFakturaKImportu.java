package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;

/**
 * Prijata elektronicka faktura, ktera ceka u brany elektronicke fakturace na import. Radek se
 * cte z brany, v databazi neni; id je poradi ve vypisu.
 */
public class EFakturaKImportu extends WSAbstractValueObject {

    private final String inboxRef;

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
