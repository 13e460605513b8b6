/*
 * Holds an SMTP user name and password and gives them to JavaMail as a PasswordAuthentication
 * whenever the mail session asks for a login.
 */
package cz.talretro.api;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/** Login to the SMTP server: user name and password. */
public class SmtpAuthenticator extends Authenticator {

    private final String username;
    private final String password;

    public SmtpAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Creates a fresh PasswordAuthentication from the stored fields on every call.
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
    }
}
