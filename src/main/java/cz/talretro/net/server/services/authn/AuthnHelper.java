package cz.talretro.net.server.services.authn;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encoding of URL path segments (company id, evidence path) in UTF-8.
 */
public final class AuthnHelper {

    private AuthnHelper() {
    }

    /**
     * Encodes a text for use in a URL path segment. A space becomes "%20", not "+", so the result
     * is also valid in a path.
     */
    public static String urlEncode(String text) {
        // A literal "+" is already encoded as "%2B", so the replace affects only spaces. Example:
        // "a b+c" becomes "a%20b%2Bc".
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Decodes "%xx" escapes of a URL path in UTF-8. A "+" stays a "+", as it does in a path.
     */
    public static String urlDecode(String text) {
        // The "+" is protected as "%2B" before decoding. Example: "a+b%20c" becomes "a+b c".
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
