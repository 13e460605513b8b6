package cz.talretro.api;

import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.PreferredAuthenticator;

/**
 * Prihlasovaci udaje uzivatele pozadavku. Bez vlastniho hesla je heslem to, kterym se uzivatel
 * prihlasil k aktualnimu pozadavku ({@link PreferredAuthenticator}); muze chybet ({@code null}).
 */
public final class User {

    private final String username;
    private final String password;

    public User(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        Authenticator pozadavek = PreferredAuthenticator.get();
        // The request's password is used only when there is no own password and the usernames
        // match. A null username then throws on equals.
        return password == null && pozadavek != null && username.equals(pozadavek.getUsername())
                ? pozadavek.getPassword() : password;
    }
}
