package cz.talretro.api;

/**
 * Prihlasovaci udaje uzivatele pozadavku. Heslo muze chybet ({@code null}), napriklad kdyz se
 * uzivatel prihlasil API tokenem.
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
        return password;
    }
}
