package cz.talretro.api;

/**
 * The SMTP settings as the API reads and writes them. A null value in an update keeps the stored
 * value. The password is only ever written by the client: the settings read from the server
 * carry none.
 */
public class SmtpNastaveni {

    /** A password given by the client. */
    public static class Heslo {

        private final String plainText;

        public Heslo(String plainText) {
            this.plainText = plainText;
        }

        public String getPlainText() {
            return plainText;
        }
    }

    private final String host;
    /**
     * The port is kept as text, exactly as given.
     */
    private final String port;
    private final String defaultFrom;
    private final SmtpConf.EncryptionMode encryptionMode;
    private final String username;
    /**
     * Null unless the client sends a new password, since from() never fills it in.
     */
    private final Heslo password;

    public SmtpNastaveni(String host, String port, String defaultFrom, SmtpConf.EncryptionMode encryptionMode,
            String username, Heslo password) {
        this.host = host;
        this.port = port;
        this.defaultFrom = defaultFrom;
        this.encryptionMode = encryptionMode;
        this.username = username;
        this.password = password;
    }

    /** The stored settings for the client, without the password. */
    public static SmtpNastaveni from(SmtpConf conf) {
        // Without an authenticator the username is null. The password is always null here, so
        // stored settings never carry it out.
        SmtpAuthenticator auth = conf.getAuthenticator();
        return new SmtpNastaveni(conf.getHost(), conf.getPort(), conf.getDefaultFrom(), conf.getEncryptionMode(),
                auth != null ? auth.getUsername() : null, null);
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

    public SmtpConf.EncryptionMode getEncryptionMode() {
        return encryptionMode;
    }

    public String getUsername() {
        return username;
    }

    /** The new password, null when it stays as it is. */
    public Heslo getPassword() {
        return password;
    }
}
