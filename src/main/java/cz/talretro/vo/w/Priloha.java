package cz.talretro.vo.w;

import cz.talretro.vo.WSValueObject;

/**
 * Priloha zaznamu: soubor s nazvem a typem obsahu (data jsou zvlast), nahled obrazku nebo odkaz.
 */
public interface Priloha extends WSValueObject {

    String getNazSoub();

    void setNazSoub(String nazSoub);

    String getContentType();

    void setContentType(String contentType);

    /**
     * @param typK typ prilohy ({@code typPrilohy.*})
     */
    void setTypK(String typK);

    /**
     * @return odkaz u prilohy, ktera je jen odkazem; jinak {@code null}
     */
    String getLink();

    /**
     * Stores the size of the file; the file data themselves are set through setData.
     */
    void setDataSize(long dataSize);

    /**
     * @param pictureRate pomer stran obrazku pro zobrazeni (nejvys 1)
     */
    void setPictureRate(double pictureRate);

    /**
     * @return nahled obrazku (JPEG), nebo {@code null}
     */
    byte[] getPreview();

    /**
     * Sets the image preview; null means none, as getPreview allows.
     */
    void setPreview(byte[] preview);

    /**
     * File data stored separately; PrilohaData says where the content lives.
     */
    PrilohaData getData();

    void setData(PrilohaData data);

    /**
     * @param uzivatel uzivatel, ktery prilohu vlozil
     */
    void setUzivatel(Uzivatel uzivatel);
}
