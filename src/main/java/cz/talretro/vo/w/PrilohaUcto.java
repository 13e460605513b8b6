/*
 * JPA entity implementing Priloha for attachments in table wpriloha. It holds the file name,
 * content type, type code, link, size, picture rate and an inline preview, while the file contents
 * sit in a separate PrilohaData row. It also records the user who added it, a main-attachment
 * flag, and what the attachment belongs to: company settings or one of five owners (company, price
 * list and three document kinds). Each of those five owner links carries Hibernate's ON DELETE
 * CASCADE on its foreign key, so deleting the owner row removes the attachment in the database
 * without loading it.
 */
package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.cen.Cenik;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.dok.DoklObch;
import cz.talretro.vo.nast.Nastaveni;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * Priloha zaznamu: soubor (jeho data jsou zvlast), nahled obrazku nebo odkaz.
 */
@Entity
@Table(name = "wpriloha")
@AttributeOverride(name = "id", column = @Column(name = "idpriloha"))
public class PrilohaUcto extends WSAbstractValueObject implements Priloha {

    @Column(name = "nazsoub")
    private String nazSoub;

    @Column(name = "contenttype")
    private String contentType;

    @Column(name = "typk")
    private String typK;

    /** Odkaz u prilohy, ktera je jen odkazem. */
    @Column(name = "link")
    private String link;

    /**
     * A primitive long with nullable = false, so it is 0 until setDataSize is called. A 2 KiB
     * file, for example, is stored as 2048.
     */
    @Column(name = "datasize", nullable = false)
    private long dataSize;

    /**
     * A primitive double that defaults to 0.0. Per Priloha it holds an aspect ratio of at most 1.
     */
    @Column(name = "picturerate", nullable = false)
    private double pictureRate;

    /**
     * Preview bytes are stored inline in this row, unlike the file contents, which are reached
     * through data.
     */
    @Column(name = "preview")
    private byte[] preview;

    /**
     * Lazy link to the contents row. Nothing here makes it unique, so several attachments could
     * point at one PrilohaData.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idprilohadata")
    private PrilohaData data;

    /**
     * Lazy, nullable link to the user who added the attachment. Only a setter exists for it here.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iduzivatel")
    private Uzivatel uzivatel;

    /** Hlavni priloha zaznamu. */
    @Column(name = "mainattachment", nullable = false)
    private boolean mainAttachment;

    /** Nastaveni firmy, k nemuz priloha patri (logo, podpis a razitko). */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idnastaveni")
    private Nastaveni nastaveni;

    /** Zaznamy, k nimz priloha patri (vyplneny je nejvys jeden); priloha se smaze se zaznamem. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idfirma")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private Adresar firma;

    /**
     * Like firma, the generated foreign key deletes this attachment when the price list row is
     * deleted.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idcenik")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private Cenik cenik;

    /**
     * The foreign key cascades the delete from the invoice document row to this attachment.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iddoklfak")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private DoklFak doklFak;

    /**
     * The foreign key cascades the delete from the trade document row to this attachment.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iddoklobch")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private DoklObch doklObch;

    /**
     * The foreign key cascades the delete from the internal document row to this attachment.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iddoklint")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private DoklInt doklInt;

    /**
     * Each owner getter returns a lazy link that may be null or an uninitialized proxy.
     */
    public Adresar getFirma() {
        return firma;
    }

    public Cenik getCenik() {
        return cenik;
    }

    public DoklFak getDoklFak() {
        return doklFak;
    }

    public DoklObch getDoklObch() {
        return doklObch;
    }

    public DoklInt getDoklInt() {
        return doklInt;
    }

    public String getNazSoub() {
        return nazSoub;
    }

    @Override
    public void setNazSoub(String nazSoub) {
        this.nazSoub = nazSoub;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public void setTypK(String typK) {
        this.typK = typK;
    }

    @Override
    public String getLink() {
        return link;
    }

    @Override
    public void setDataSize(long dataSize) {
        this.dataSize = dataSize;
    }

    @Override
    public void setPictureRate(double pictureRate) {
        this.pictureRate = pictureRate;
    }

    @Override
    public byte[] getPreview() {
        return preview;
    }

    @Override
    public void setPreview(byte[] preview) {
        this.preview = preview;
    }

    /**
     * Returns the lazy PrilohaData link. Reading its storage path needs an open persistence
     * context.
     */
    @Override
    public PrilohaData getData() {
        return data;
    }

    /**
     * Links the contents row only. The PrilohaData is not saved by this, because the mapping has
     * no cascade.
     */
    @Override
    public void setData(PrilohaData data) {
        this.data = data;
    }

    @Override
    public void setUzivatel(Uzivatel uzivatel) {
        this.uzivatel = uzivatel;
    }

    /**
     * A primitive boolean with nullable = false, so it is false on a new attachment.
     */
    public boolean isMainAttachment() {
        return mainAttachment;
    }
}
