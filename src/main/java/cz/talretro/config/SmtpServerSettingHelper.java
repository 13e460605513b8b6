/*
 * Stores a company's SMTP server as one JSON value under a settings key, and falls back to the
 * server configuration when nothing is stored. Saving writes the host, port, sender and optional
 * encryption mode, plus the username and an AES/GCM-encrypted password when credentials are given;
 * reading reverses this. The AES key is a second setting that the first encryption creates and
 * that decryption requires. A stored password is the Base64 of a 12-byte IV followed by the
 * ciphertext and its tag.
 */
package cz.talretro.config;

import cz.talretro.WSProject;
import cz.talretro.api.SmtpAuthenticator;
import cz.talretro.api.SmtpConf;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.FlexiContainer;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SMTP server, pres ktery firma odesila e-maily. Je ulozen v nastaveni databaze firmy
 * ({@link WSDbSettingHelper}) jako JSON; heslo je v nem zasifrovane (AES/GCM) klicem, ktery si
 * databaze firmy vytvori pri prvnim ulozeni. Nema-li firma vlastni SMTP server, pouzije se SMTP
 * server z konfigurace serveru.
 */
public class SmtpServerSettingHelper {

    private static final Logger LOG = LoggerFactory.getLogger(SmtpServerSettingHelper.class);

    /**
     * Settings key that holds the JSON object.
     */
    static final String CONF_KEY = "smtp.conf";
    /**
     * Settings key that holds the Base64-encoded AES key.
     */
    static final String CIPHER_KEY = "smtp.klic";

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    /**
     * GCM appends this 16-byte tag, so an 8-byte password is stored as 12+8+16 = 36 bytes, which
     * is 48 Base64 characters.
     */
    private static final int TAG_BITS = 128;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s<>]+@[^@\\s<>]+\\.[^@\\s<>]+");

    private final WSProject project;
    private final WSDbSettingHelper settings;

    public SmtpServerSettingHelper(WSProject project) {
        this.project = project;
        this.settings = project.getDbSettingHelper();
    }

    /**
     * @return SMTP server firmy, jinak SMTP server z konfigurace serveru; {@code null} kdyz neni
     *         nastaven zadny
     */
    public SmtpConf getSmtpConfSetting() {
        // A stored company value wins; the server configuration is read only when no JSON is
        // stored.
        SmtpConf conf = getSmtpConfSettingFromDB();
        if (conf == null) {
            conf = FlexiContainer.getMainComponent(DatabaseManager.class).getServerConfiguration().getSmtpConf();
        }
        return conf;
    }

    /**
     * @return SMTP server ulozeny v databazi firmy, {@code null} kdyz neni ulozen
     */
    public SmtpConf getSmtpConfSettingFromDB() {
        String json = settings.getValueString(CONF_KEY);
        if (json == null) {
            return null;
        }
        JSONObject o = new JSONObject(json);
        SmtpAuthenticator authenticator = null;
        // Credentials are present only when the username is stored; the password must then exist
        // too, or org.json's getString throws.
        if (o.has("username")) {
            String password;
            try {
                password = decrypt(o.getString("password"));
            } catch (GeneralSecurityException e) {
                // Covers a missing key (see getKey) and a failed tag check, which happens when the
                // key or the data differ from what was saved.
                throw new IllegalStateException("Heslo SMTP serveru nelze rozšifrovat.", e);
            }
            authenticator = new SmtpAuthenticator(o.getString("username"), password);
        }
        // An unknown name makes valueOf throw IllegalArgumentException.
        SmtpConf.EncryptionMode encryptionMode = o.has("encryptionMode")
                ? SmtpConf.EncryptionMode.valueOf(o.getString("encryptionMode")) : null;
        // optString with a null default turns missing fields into null, and the port is kept as
        // text.
        return new SmtpConf(o.optString("host", null), o.optString("port", null), o.optString("defaultFrom", null),
                encryptionMode, authenticator);
    }

    /**
     * Overi server, port (1 az 65535) a vychoziho odesilatele (e-mailova adresa).
     */
    public void checkValid(String host, String port, String defaultFrom) throws WSBusinessException {
        WSBundle bundle = project.getBundle();
        if (host == null || host.trim().isEmpty()) {
            throw new WSBusinessException(bundle.getMessage("smtpNeniServer", "Není zadán SMTP server."));
        }
        int portNumber;
        try {
            // A null or non-numeric port becomes -1, so the range check rejects it. " 587 " is
            // trimmed and passes, while "0" and "70000" fail.
            portNumber = port == null ? -1 : Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            portNumber = -1;
        }
        if (portNumber < 1 || portNumber > 65535) {
            throw new WSBusinessException(bundle.getMessage("smtpNeplatnyPort",
                    "Port SMTP serveru (%p) musí být číslo od 1 do 65535.", port));
        }
        if (defaultFrom == null || !EMAIL.matcher(defaultFrom.trim()).matches()) {
            throw new WSBusinessException(bundle.getMessage("smtpNeplatnyOdesilatel",
                    "Výchozí odesílatel (%p) není platná e-mailová adresa.", defaultFrom));
        }
    }

    /**
     * Ulozi SMTP server firmy (prepise predchozi).
     */
    public void saveSmtpConf(SmtpConf conf) throws GeneralSecurityException, UnsupportedEncodingException {
        JSONObject o = new JSONObject();
        // org.json drops a key whose value is null, so a null host is not written and is read back
        // as null.
        o.put("host", conf.getHost());
        o.put("port", conf.getPort());
        o.put("defaultFrom", conf.getDefaultFrom());
        if (conf.getEncryptionMode() != null) {
            // Stores name(), which is what valueOf expects when the value is read back.
            o.put("encryptionMode", conf.getEncryptionMode().name());
        }
        if (conf.getAuthenticator() != null) {
            o.put("username", conf.getAuthenticator().getUsername());
            // encrypt runs before the JSON is written, so the key setting already exists once a
            // password is readable.
            o.put("password", encrypt(conf.getAuthenticator().getPassword()));
        }
        settings.setValueString(CONF_KEY, o.toString());
        LOG.info("SMTP server firmy uložen: {}:{}", conf.getHost(), conf.getPort());
    }

    /**
     * Smaze SMTP server firmy.
     */
    public void removeSmtpConfSetting() {
        // Only the configuration is removed; the AES key stays and is reused by the next save.
        settings.removeValue(CONF_KEY);
        LOG.info("SMTP server firmy smazán");
    }

    private String encrypt(String password) throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] iv = new byte[IV_LENGTH];
        // GCM needs a unique IV for each encryption under one key, so every call draws a fresh
        // random one.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(true), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(password.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    private String decrypt(String stored) throws GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(stored);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, getKey(false),
                new GCMParameterSpec(TAG_BITS, Arrays.copyOf(data, IV_LENGTH)));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    /**
     * create is true only when called from encrypt, so reading never generates a key.
     */
    private SecretKey getKey(boolean create) throws GeneralSecurityException {
        String stored = settings.getValueString(CIPHER_KEY);
        if (stored == null) {
            if (!create) {
                // Reading a password without a key fails here, and getSmtpConfSettingFromDB
                // rethrows this as IllegalStateException.
                throw new GeneralSecurityException("Databáze firmy nemá klíč hesla SMTP serveru.");
            }
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey key = generator.generateKey();
            // The key is saved before it is used, so later saves and reads decode the same key.
            settings.setValueString(CIPHER_KEY, Base64.getEncoder().encodeToString(key.getEncoded()));
            return key;
        }
        return new SecretKeySpec(Base64.getDecoder().decode(stored), "AES");
    }
}
