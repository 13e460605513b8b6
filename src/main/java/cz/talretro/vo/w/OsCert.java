/*
 * JPA entity in table woscert for a certificate of the company or of one user. It holds type and
 * purpose codes, the optional owning user, an expiry date, an EET evidence unit, a display name
 * and the PKCS#12 store bytes. Values are set one by one through setters and saved through the
 * persistence context. A null user link is what marks a company certificate.
 */
package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;

import java.util.Calendar;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Certifikat firmy nebo uzivatele.
 */
@Entity
@Table(name = "woscert")
@AttributeOverride(name = "id", column = @Column(name = "idoscert"))
public class OsCert extends WSAbstractValueObject {

    /** Typ certifikatu, napr. {@code typCert.server}. */
    @Column(name = "typcertk")
    private String typCertK;

    /** Uzivatel, jehoz certifikat to je; {@code null} u certifikatu firmy. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iduzivatel")
    private Uzivatel uzivatel;

    /**
     * TemporalType.DATE keeps only the day, so any time of day in the Calendar is not stored.
     */
    @Temporal(TemporalType.DATE)
    @Column(name = "platido")
    private Calendar platiDo;

    public String getTypCertK() {
        return typCertK;
    }

    /**
     * Lazy link: this may return an uninitialized proxy that needs an open persistence context to
     * read.
     */
    public Uzivatel getUzivatel() {
        return uzivatel;
    }

    public Calendar getPlatiDo() {
        return platiDo;
    }

    /** Ucel certifikatu, napr. {@code ucelCertK.osobni}. */
    @Column(name = "ucelcertk")
    private String ucelCertK;

    /** Evidencni jednotka EET, ke ktere certifikat patri. */
    @Column(name = "eetevidjednotka")
    private Integer eetEvidJednotka;

    @Column(name = "certnazev")
    private String certNazev;

    /** Uloziste PKCS#12 s certifikatem a klicem, chranene heslem. */
    @Column(name = "certdata")
    private byte[] certData;

    public void setTypCertK(String typCertK) {
        this.typCertK = typCertK;
    }

    public void setUzivatel(Uzivatel uzivatel) {
        this.uzivatel = uzivatel;
    }

    public void setPlatiDo(Calendar platiDo) {
        this.platiDo = platiDo;
    }

    public void setUcelCertK(String ucelCertK) {
        this.ucelCertK = ucelCertK;
    }

    /**
     * Returns null when no EET evidence unit is stored.
     */
    public Integer getEetEvidJednotka() {
        return eetEvidJednotka;
    }

    /**
     * Takes a primitive int that is boxed into the Integer field, so 3 is stored as 3. This setter
     * cannot put the field back to null.
     */
    public void setEetEvidJednotka(int eetEvidJednotka) {
        this.eetEvidJednotka = eetEvidJednotka;
    }

    public String getCertNazev() {
        return certNazev;
    }

    public void setCertNazev(String certNazev) {
        this.certNazev = certNazev;
    }

    /**
     * Returns the field's own array without copying it, so changing its bytes changes this
     * entity's stored data.
     */
    public byte[] getCertData() {
        return certData;
    }

    /**
     * Stores the given array as it is, and keeps its password protection as it came.
     */
    public void setCertData(byte[] certData) {
        this.certData = certData;
    }
}
