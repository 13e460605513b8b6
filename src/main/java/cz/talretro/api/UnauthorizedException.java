package cz.talretro.api;

/**
 * Prihlaseny uzivatel nema opravneni k pozadovane sprave (HTTP 401).
 */
public class UnauthorizedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException() {
        super("Nemáte oprávnění k této operaci.");
    }

    /**
     * @return HTTP status, kterym REST vrstva odpovi
     */
    public int getStatus() {
        // The status is fixed whatever happens, and the exception is unchecked, so callers need
        // not declare it.
        return 401;
    }
}
