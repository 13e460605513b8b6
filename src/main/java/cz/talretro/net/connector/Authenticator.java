package cz.talretro.net.connector;

/**
 * Credentials of a user: username and password.
 */
public class Authenticator {

    /**
     * Both fields are final, so one instance may be bound to several threads at once.
     */
    private final String username;
    private final String password;

    public Authenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // The password is never written out.
        return username;
    }
}
