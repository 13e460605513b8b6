package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Data souboru prilohy.
 */
@Entity
@Table(name = "wprilohadata")
@AttributeOverride(name = "id", column = @Column(name = "idprilohadata"))
public class PrilohaData extends WSAbstractValueObject {

    @Column(name = "data")
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
