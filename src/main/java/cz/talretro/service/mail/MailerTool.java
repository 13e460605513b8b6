/*
 * Sends a built Mail over SMTP with JavaMail. send checks the host and the sender, then builds a
 * new Session from properties derived from SmtpConf and its authenticator. It fills a MimeMessage
 * with sender, To/Cc/Bcc, reply-to, subject, date and body, and passes it to Transport.send.
 * JavaMail and IO failures are rethrown as MailException with the cause kept. sendTestMail builds
 * a message for one recipient and reuses send.
 */
package cz.talretro.service.mail;

import cz.talretro.api.FileResult;
import cz.talretro.api.SmtpConf;
import cz.talretro.config.WSBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

/**
 * Odesila e-maily pres SMTP server podle nastaveni firmy nebo serveru ({@link SmtpConf}): adresu a
 * port, sifrovani (SSL, STARTTLS) a prihlaseni. Odesilatelem je odesilatel e-mailu, jinak
 * vychozi odesilatel nastaveni.
 */
public class MailerTool {

    private static final Logger LOG = LoggerFactory.getLogger(MailerTool.class);

    /**
     * Charset for the subject, the body parts and the encoded attachment names.
     */
    private static final String UTF8 = "UTF-8";
    /**
     * Sixty seconds, stored as a string because it goes straight into Properties. It is used for
     * the connect, read and write timeouts.
     */
    private static final String TIMEOUT_MS = "60000";

    /**
     * @param mail e-mail
     * @param conf nastaveni SMTP serveru
     * @throws MailException kdyz SMTP server neni nastaven, adresa je neplatna nebo odeslani selze
     */
    public void send(Mail mail, SmtpConf conf) throws MailException {
        // A blank host counts as missing. This check runs before the sender check.
        if (conf == null || conf.getHost() == null || conf.getHost().trim().isEmpty()) {
            throw new MailException("Není nastaven SMTP server.");
        }
        // The mail's own sender wins. For example, a sender of "  " is blank, so the configured
        // default sender is used.
        String from = notBlank(mail.getSender()) ? mail.getSender() : conf.getDefaultFrom();
        if (!notBlank(from)) {
            throw new MailException("Není zadán odesílatel e-mailu ani výchozí odesílatel v nastavení SMTP serveru.");
        }
        // A new session is created for each call, so sends share no connection state.
        Session session = Session.getInstance(createProperties(conf), conf.getAuthenticator());
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(address(from));
            // Mail.build rejects a mail with no addresses across To, Cc and Bcc together, but any
            // single list here may be empty.
            message.setRecipients(Message.RecipientType.TO, addresses(mail.getRecipients()));
            message.setRecipients(Message.RecipientType.CC, addresses(mail.getCcRecipients()));
            message.setRecipients(Message.RecipientType.BCC, addresses(mail.getBccRecipients()));
            // Reply-to is set only when it is non-blank; otherwise no Reply-To header is written.
            if (notBlank(mail.getReplyTo())) {
                message.setReplyTo(new InternetAddress[]{address(mail.getReplyTo())});
            }
            message.setSubject(mail.getSubject(), UTF8);
            message.setSentDate(new Date());
            setContent(message, mail);
            // The log line shows only the To recipients, not Cc or Bcc.
            LOG.info("Odesílám e-mail '{}' na {} přes {}:{}", mail.getSubject(), mail.getRecipients(), conf.getHost(), conf.getPort());
            Transport.send(message);
        } catch (MessagingException | IOException e) {
            throw new MailException("E-mail se nepodařilo odeslat: " + e.getMessage(), e);
        }
    }

    /**
     * Odesle zkusebni e-mail, kterym uzivatel overi nastaveni SMTP serveru.
     *
     * @param to adresat
     * @param conf overovane nastaveni
     * @param bundle texty v jazyce uzivatele
     * @throws MailException kdyz e-mail nelze odeslat
     */
    public void sendTestMail(String to, SmtpConf conf, WSBundle bundle) throws MailException {
        String text = bundle.getLabelTitle("smtpTestMailBody", "Toto je zkušební e-mail. Nastavení SMTP serveru je funkční.");
        Mail mail = new Mail.Builder()
                .setSubject(bundle.getLabelTitle("smtpTestMailSubject", "Zkušební e-mail"))
                .setContentText(text)
                .addRecipient(to)
                .forceRecipientsPrepared()
                .build();
        send(mail, conf);
    }

    private static Properties createProperties(SmtpConf conf) {
        // A null mode behaves as NONE, so neither SSL nor STARTTLS properties are added.
        SmtpConf.EncryptionMode mode = conf.getEncryptionMode() != null ? conf.getEncryptionMode() : SmtpConf.EncryptionMode.NONE;
        String port = conf.getPort();
        if (!notBlank(port)) {
            // The default port follows the mode. For example, STARTTLS with a blank port gives
            // "587", SSL gives "465" and anything else gives "25".
            port = mode == SmtpConf.EncryptionMode.SSL ? "465" : mode == SmtpConf.EncryptionMode.STARTTLS ? "587" : "25";
        }
        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", conf.getHost().trim());
        props.put("mail.smtp.port", port.trim());
        // Authentication is enabled exactly when the configuration supplies an authenticator.
        props.put("mail.smtp.auth", String.valueOf(conf.getAuthenticator() != null));
        props.put("mail.smtp.connectiontimeout", TIMEOUT_MS);
        props.put("mail.smtp.timeout", TIMEOUT_MS);
        props.put("mail.smtp.writetimeout", TIMEOUT_MS);
        if (mode == SmtpConf.EncryptionMode.SSL) {
            props.put("mail.smtp.ssl.enable", "true");
            props.put("mail.smtp.ssl.checkserveridentity", "true");
        } else if (mode == SmtpConf.EncryptionMode.STARTTLS) {
            props.put("mail.smtp.starttls.enable", "true");
            // With STARTTLS required, JavaMail fails the connection instead of continuing
            // unencrypted when the server does not offer STARTTLS.
            props.put("mail.smtp.starttls.required", "true");
            props.put("mail.smtp.ssl.checkserveridentity", "true");
        }
        return props;
    }

    /**
     * Text a HTML jako alternativy; s prilohami cele jako prvni cast smiseneho obsahu.
     */
    private static void setContent(MimeMessage message, Mail mail) throws MessagingException, IOException {
        MimeMultipart alternativy = new MimeMultipart("alternative");
        // A text part is added when there is text or when there is no HTML, so the alternative
        // part is never empty. If both are null, it holds one empty text part.
        if (mail.getContentText() != null || mail.getContentHtml() == null) {
            MimeBodyPart text = new MimeBodyPart();
            text.setText(mail.getContentText() != null ? mail.getContentText() : "", UTF8);
            alternativy.addBodyPart(text);
        }
        if (mail.getContentHtml() != null) {
            MimeBodyPart html = new MimeBodyPart();
            html.setText(mail.getContentHtml(), UTF8, "html");
            alternativy.addBodyPart(html);
        }
        // Without attachments, the alternative multipart is the whole message body.
        if (mail.getAttachments().isEmpty()) {
            message.setContent(alternativy);
            return;
        }
        // With attachments, the first part of the mixed multipart wraps the text and HTML
        // alternatives, followed by one part per attachment.
        MimeMultipart smiseny = new MimeMultipart("mixed");
        MimeBodyPart obsah = new MimeBodyPart();
        obsah.setContent(alternativy);
        smiseny.addBodyPart(obsah);
        for (FileResult priloha : mail.getAttachments()) {
            MimeBodyPart part = new MimeBodyPart();
            String contentType = priloha.contentType != null ? priloha.contentType : "application/octet-stream";
            // The whole attachment stream is read into memory. A missing content type falls back
            // to application/octet-stream.
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(priloha.data.readAllBytes(), contentType)));
            // The file name is MIME-encoded in UTF-8 so that non-ASCII names survive in the
            // headers.
            part.setFileName(MimeUtility.encodeText(priloha.fileName, UTF8, null));
            part.setDisposition(MimeBodyPart.ATTACHMENT);
            smiseny.addBodyPart(part);
        }
        message.setContent(smiseny);
    }

    private static InternetAddress address(String adresa) throws MailException {
        try {
            // Strict parsing checks the full address syntax after trimming. A parse failure
            // becomes MailException with the offending text in its message.
            return new InternetAddress(adresa.trim(), true);
        } catch (AddressException e) {
            throw new MailException("Neplatná e-mailová adresa: " + adresa, e);
        }
    }

    /**
     * Converts the addresses in order. The first invalid one aborts the send.
     */
    private static InternetAddress[] addresses(List<String> adresy) throws MailException {
        InternetAddress[] result = new InternetAddress[adresy.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = address(adresy.get(i));
        }
        return result;
    }

    private static boolean notBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
