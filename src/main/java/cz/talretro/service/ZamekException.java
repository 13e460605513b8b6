package cz.talretro.service;

/**
 * Zaznam nelze zmenit, protoze je zamceny (napr. uzamcene obdobi).
 */
public class ZamekException extends WSBusinessException {

    private static final long serialVersionUID = 1L;

    /**
     * Only a message is kept. No cause is chained.
     */
    public ZamekException(String message) {
        super(message);
    }
}
