package cz.talretro.vo;

import java.util.Date;

/**
 * Identity of this installation with an outside service, kept in the central database: the
 * reference the service knows it by, its key pair (Base64) and when it was registered there.
 */
public class IntegrationInfo {

    /**
     * The service this identity belongs to.
     */
    private IntegrationService service;
    /**
     * The reference the service knows this installation by.
     */
    private String instanceRef;
    /**
     * The key pair is held as Base64 text, not as key objects.
     */
    private String privateKey;
    private String publicKey;
    /**
     * Null means the service has not registered this identity yet.
     */
    private Date registeredAt;

    public IntegrationService getService() {
        return service;
    }

    public void setService(IntegrationService service) {
        this.service = service;
    }

    public String getInstanceRef() {
        return instanceRef;
    }

    public void setInstanceRef(String instanceRef) {
        this.instanceRef = instanceRef;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * @return when the service accepted the identity; null = not registered yet
     */
    public Date getRegisteredAt() {
        return registeredAt;
    }

    public void setRegisteredAt(Date registeredAt) {
        this.registeredAt = registeredAt;
    }
}
