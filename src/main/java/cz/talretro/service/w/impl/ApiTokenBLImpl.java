package cz.talretro.service.w.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.vo.w.ApiToken;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business logika API tokenu firmy (tabulka {@code wapitoken}): databaze drzi jen otisk tokenu,
 * nikdy token sam.
 */
public class ApiTokenBLImpl extends WSValueObjectBLImpl<ApiToken> {

    private static final Logger LOG = LoggerFactory.getLogger(ApiTokenBLImpl.class);

    /** Predpona tokenu, podle ktere prihlaseni token pozna. */
    private static final String TOKEN_PREFIX = "flexi_at_";
    private static final String TOKEN_HASH = "tokenHash";
    private static final SecureRandom RANDOM = new SecureRandom();

    public ApiTokenBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return otisk SHA-256 tokenu (UTF-8) jako 64 malych sestnactkovych cislic, pod kterym je
     *         token ulozen ve sloupci {@code wapitoken.tokenhash}
     */
    public static String hashToken(String plainToken) {
        try {
            // The digest covers the UTF-8 bytes of the whole token, prefix included.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(plainToken.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The right shift sign-extends, and & 0xf keeps just the high nibble. For example,
                // byte -91 (0xA5) gives "a5". forDigit returns lower case.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 neni k dispozici", e);
        }
    }

    /**
     * Novy token dostane nahodny token s predponou {@value #TOKEN_PREFIX}; ulozi se jen jeho otisk,
     * token sam vrati jen vysledek importu.
     */
    @Override
    public void update(ApiToken vo) throws WSBusinessException {
        // Only new tokens get a secret. Saving an existing token keeps its hash.
        if (!vo.isPersistent()) {
            // 32 random bytes give 43 Base64url characters without padding, so the token is
            // TOKEN_PREFIX plus 43 characters.
            byte[] secret = new byte[32];
            RANDOM.nextBytes(secret);
            String token = TOKEN_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
            vo.setToken(token);
            vo.setTokenHash(hashToken(token));
        }
        super.update(vo);
    }

    /**
     * Otisk tokenu se nevypisuje ani neimportuje.
     */
    @Override
    public boolean isVisibleProperty(String propertyName) {
        // The hash is hidden from listing and, below, made inactive for import.
        return !TOKEN_HASH.equals(propertyName) && super.isVisibleProperty(propertyName);
    }

    @Override
    public boolean isActiveProperty(String propertyName) {
        return !TOKEN_HASH.equals(propertyName) && super.isActiveProperty(propertyName);
    }

    /**
     * Po obnove firmy ze zalohy zneplatni vsechny aktivni tokeny: obnovena data nesmeji pustit
     * dovnitr tokeny, ktere mezitim mohly byt odvolany.
     */
    public void revokeAllActiveAfterRestore() throws WSBusinessException {
        // A single native update over all rows; count is the number of tokens switched off.
        int count = doBusinessTask(() -> session()
                .createNativeQuery("update wapitoken set active = false where active = true").executeUpdate());
        LOG.info("Po obnove firmy odvolano {} aktivnich API tokenu", count);
    }
}
