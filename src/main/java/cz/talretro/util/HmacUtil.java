package cz.talretro.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Podpisy HMAC-SHA256 sdilenym tajemstvim.
 */
public final class HmacUtil {

    private static final String ALGORITHM = "HmacSHA256";

    private HmacUtil() {
    }

    /**
     * @param signature podpis zpravy jako hexadecimalni text (velikost pismen nerozhoduje)
     * @return true, kdyz podpis odpovida HMAC-SHA256 zpravy v UTF-8 s danym tajemstvim; porovnava
     *         se v konstantnim case
     */
    public static boolean isValidSignature(String secret, String message, String signature) {
        if (secret == null || message == null || signature == null) {
            return false;
        }
        byte[] expected;
        byte[] given;
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            // The key is the secret's UTF-8 bytes, matching the signer's.
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            expected = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
            // Surrounding whitespace and upper-case hex are accepted. Odd length or non-hex
            // characters throw IllegalArgumentException, which yields false.
            given = HexFormat.of().parseHex(signature.trim().toLowerCase());
        } catch (IllegalArgumentException e) {
            return false;
        } catch (GeneralSecurityException e) {
            // Reached only when HmacSHA256 is unavailable or the key is rejected, which is a
            // platform problem rather than a bad signature.
            throw new IllegalStateException(e);
        }
        // The comparison time does not depend on where the bytes differ. Arrays of different
        // lengths compare unequal.
        return MessageDigest.isEqual(expected, given);
    }
}
