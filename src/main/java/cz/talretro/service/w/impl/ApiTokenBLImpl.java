package cz.talretro.service.w.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.vo.WSValueObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business logika API tokenu firmy (tabulka {@code wapitoken}): databaze drzi jen otisk tokenu,
 * nikdy token sam.
 */
public class ApiTokenBLImpl extends WSValueObjectBLImpl<WSValueObject> {

    private static final Logger LOG = LoggerFactory.getLogger(ApiTokenBLImpl.class);

    public ApiTokenBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return otisk SHA-256 tokenu (UTF-8) jako 64 malych sestnactkovych cislic, pod kterym je
     *         token ulozen ve sloupci {@code wapitoken.tokenhash}
     */
    public static String hashToken(String plainToken) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(plainToken.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 neni k dispozici", e);
        }
    }

    /**
     * Po obnove firmy ze zalohy zneplatni vsechny aktivni tokeny: obnovena data nesmeji pustit
     * dovnitr tokeny, ktere mezitim mohly byt odvolany.
     */
    public void revokeAllActiveAfterRestore() throws WSBusinessException {
        int count = doBusinessTask(() -> session()
                .createNativeQuery("update wapitoken set active = false where active = true").executeUpdate());
        LOG.info("Po obnove firmy odvolano {} aktivnich API tokenu", count);
    }
}
