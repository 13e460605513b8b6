package cz.talretro.api;

/**
 * Uzivatel prihlaseny do jedne firmy, s jazykem, ve kterem pracuje.
 */
public interface UserContext {

    /**
     * This is the single company the user is logged into.
     */
    CompanyContext getCompanyContext();

    User getUser();

    String getUsername();

    String getLangCode();
}
