package cz.talretro.api;

/** Settings of the SMTP server that mail is sent through. */
public class SmtpConf {

    /** How the connection to the SMTP server is secured. */
    public enum EncryptionMode {
        /** Plain connection. */
        NONE,
        /** TLS from the start (SMTPS). */
        SSL,
        /** Plain connection upgraded by STARTTLS. */
        STARTTLS
    }

    private final String host;
    /**
     * Kept as text, so this class never checks that it is a number; parse it before use.
     */
    private final String port;
    private final String defaultFrom;
    /**
     * Null means a plain connection, the same as NONE.
     */
    private final EncryptionMode encryptionMode;
    /**
     * Null when the server needs no login.
     */
    private final SmtpAuthenticator authenticator;

    /**
     * @param host           host name of the server
     * @param port           port, as text
     * @param defaultFrom    sender address used when a mail gives none
     * @param encryptionMode security of the connection, null for none
     * @param authenticator  login, null when the server needs none
     */
    public SmtpConf(String host, String port, String defaultFrom, EncryptionMode encryptionMode,
            SmtpAuthenticator authenticator) {
        // Stored without checks; host, port and defaultFrom may be null.
        this.host = host;
        this.port = port;
        this.defaultFrom = defaultFrom;
        this.encryptionMode = encryptionMode;
        this.authenticator = authenticator;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getDefaultFrom() {
        return defaultFrom;
    }

    public EncryptionMode getEncryptionMode() {
        return encryptionMode;
    }

    public SmtpAuthenticator getAuthenticator() {
        return authenticator;
    }
}
