package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Data souboru prilohy: cesta obsahu v ulozisti objektu, u docasne prilohy v docasnem ulozisti.
 * Kod je jmeno obsahu v ulozisti, u docasne prilohy klic jejiho docasneho objektu.
 */
@Entity
@Table(name = "wprilohadata")
@AttributeOverride(name = "id", column = @Column(name = "idprilohadata"))
public class PrilohaData extends WSAbstractValueObject implements WSKodable {

    @Column(name = "storagepath", length = 1000)
    private String storagePath;

    /**
     * Non-null flag, so a new row is not temporary unless set.
     */
    @Column(name = "docasna", nullable = false)
    private boolean docasna;

    @Override
    public String getKod() {
        // Part of the path after the last '/'. For example, 'a/b/c.pdf' gives 'c.pdf', a path
        // without '/' is returned whole, a trailing '/' gives an empty string, and null stays
        // null.
        return storagePath == null ? null : storagePath.substring(storagePath.lastIndexOf('/') + 1);
    }

    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public boolean isDocasna() {
        return docasna;
    }

    public void setDocasna(boolean docasna) {
        this.docasna = docasna;
    }
}
