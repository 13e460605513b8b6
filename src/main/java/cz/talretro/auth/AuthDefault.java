package cz.talretro.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Password hashes of records that keep their own login (contacts of the address book).
 */
public final class AuthDefault {

    private AuthDefault() {
    }

    /**
     * Hashes the entered password the way the stored hash was made: a hex digest whose length
     * names the algorithm (32 = MD5, 40 = SHA-1, 64 = SHA-256).
     *
     * @return the hex digest of {@code password}, or null when {@code storedHash} is no such
     *         digest (the stored value is then the password itself)
     */
    public static String encryptPasswordForVerification(String password, String storedHash) {
        // Only an all-hex value can be a digest. Anything else is taken to be the stored password
        // itself.
        if (storedHash == null || !storedHash.matches("[0-9a-fA-F]+")) {
            return null;
        }
        String algorithm;
        // Hex length is twice the hash size: 16, 20 or 32 bytes give 32, 40 or 64 characters.
        switch (storedHash.length()) {
            case 32:
                algorithm = "MD5";
                break;
            case 40:
                algorithm = "SHA-1";
                break;
            case 64:
                algorithm = "SHA-256";
                break;
            default:
                return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits; for example 0x0a gives "0a".
            for (byte b : MessageDigest.getInstance(algorithm).digest(password.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, SHA-1 and SHA-256, so this is not expected to
            // occur.
            throw new IllegalStateException(e);
        }
    }
}
