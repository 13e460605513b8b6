/*
 * JPA entity for table wtempobject, with the id in column idtempobject, recording where a
 * temporary stored object lives. It holds a unique storage key, a path, a content type and an
 * expiry timestamp. The four-argument constructor sets all of them at once, and only the key, path
 * and content type can be read back.
 */
package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;

import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Docasny objekt v ulozisti objektu: klic, cesta a typ obsahu.
 */
@Entity
@Table(name = "wtempobject")
@AttributeOverride(name = "id", column = @Column(name = "idtempobject"))
public class TempObject extends WSAbstractValueObject {

    @Column(name = "storagekey", unique = true)
    private String storageKey;

    @Column(name = "storagepath")
    private String storagePath;

    @Column(name = "contenttype")
    private String contentType;

    /** Po tomto okamziku se docasny objekt smaze. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "expirace")
    private Date expirace;

    /**
     * JPA needs a no-argument constructor to build instances when loading rows; every field stays
     * null.
     */
    public TempObject() {
    }

    public TempObject(String storageKey, String storagePath, String contentType, Date expirace) {
        this.storageKey = storageKey;
        this.storagePath = storagePath;
        this.contentType = contentType;
        this.expirace = expirace;
    }

    public String getStorageKey() {
        return storageKey;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public String getContentType() {
        return contentType;
    }
}
