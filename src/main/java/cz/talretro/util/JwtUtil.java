package cz.talretro.util;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.keys.HmacKey;
import org.jose4j.lang.JoseException;

/**
 * Tokeny JWT podepsane sdilenym tajemstvim (HS256).
 */
public final class JwtUtil {

    private JwtUtil() {
    }

    /**
     * @param secret sdilene tajemstvi (v UTF-8 alespon 32 bajtu)
     * @param validityMillis doba platnosti od ted v milisekundach
     * @param claims dalsi claimy tokenu
     * @return token JWT s claimy, {@code iat} a {@code exp}
     * @throws IllegalArgumentException kdyz tajemstvi nelze pouzit jako klic HS256
     */
    public static String generateJwt(String secret, long validityMillis, Map<String, Object> claims) {
        JwtClaims jwtClaims = new JwtClaims();
        for (Map.Entry<String, Object> claim : claims.entrySet()) {
            // Caller claims are set before iat and exp, so a caller-supplied iat or exp is
            // overwritten.
            jwtClaims.setClaim(claim.getKey(), claim.getValue());
        }
        // iat and exp come from the same instant. NumericDate keeps whole seconds, so a validity
        // of 3600000 ms gives exp = iat + 3600.
        NumericDate now = NumericDate.now();
        jwtClaims.setIssuedAt(now);
        NumericDate exp = NumericDate.fromMilliseconds(now.getValueInMillis() + validityMillis);
        jwtClaims.setExpirationTime(exp);

        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(jwtClaims.toJson());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.HMAC_SHA256);
        jws.setHeader("typ", "JWT");
        // jose4j refuses HS256 keys shorter than 256 bits by default. The JoseException from
        // signing then becomes IllegalArgumentException.
        jws.setKey(new HmacKey(secret.getBytes(StandardCharsets.UTF_8)));
        try {
            return jws.getCompactSerialization();
        } catch (JoseException e) {
            throw new IllegalArgumentException("Token JWT nelze podepsat: " + e.getMessage(), e);
        }
    }
}
