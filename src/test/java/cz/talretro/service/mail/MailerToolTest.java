/*
 * Sends a Mail built with Mail.Builder through MailerTool to an in-process GreenMail SMTP server
 * and checks what arrives. It also checks that the builder refuses a mail with no usable
 * recipient.
 */
package cz.talretro.service.mail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import cz.talretro.api.FileResult;
import cz.talretro.api.SmtpConf;

import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * E-mail odeslany pres MailerTool dojde na SMTP server na 127.0.0.1.
 */
class MailerToolTest {

    @Test
    void emailSPrilohouDojdeKazdemuAdresatuJednou() throws Exception {
        // dynamicPort lets GreenMail pick a free port instead of 3025. The real port is read back
        // when building SmtpConf.
        GreenMail smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        try {
            SmtpConf conf = new SmtpConf("127.0.0.1", String.valueOf(smtp.getSmtp().getPort()), "firma@example.test",
                    SmtpConf.EncryptionMode.NONE, null);
            // The recipients field holds two addresses in one semicolon-separated string. The copy
            // address differs from the first one only in case.
            Mail mail = new Mail.Builder()
                    .setSubject("Faktura č. 1")
                    .setContentText("Dobrý den")
                    .setContentHtml("<p>Dobrý den</p>")
                    .addRecipients(List.of("a@example.test; b@example.test"))
                    .addCcRecipients(List.of("A@example.test"))
                    .addAttachment(new FileResult("faktura.pdf", "application/pdf", "%PDF".getBytes(StandardCharsets.US_ASCII)))
                    .forceRecipientsPrepared()
                    .build();

            new MailerTool().send(mail, conf);

            MimeMessage[] doslo = smtp.getReceivedMessages();
            // Three addresses are given but only two messages arrive, one per distinct recipient.
            assertEquals(2, doslo.length);
            assertEquals("Faktura č. 1", doslo[0].getSubject());
            assertEquals("firma@example.test", doslo[0].getFrom()[0].toString());
            // The raw MIME source must name the attachment file.
            assertTrue(new String(doslo[0].getRawInputStream().readAllBytes(), StandardCharsets.US_ASCII).contains("faktura.pdf"));
        } finally {
            // Stopping in finally frees the port even if sending or an assertion fails.
            smtp.stop();
        }
    }

    @Test
    void bezAdresataNelzeSestavit() {
        // A recipient string made only of a separator and spaces yields no address, so build
        // throws MailException.
        assertThrows(MailException.class, () -> new Mail.Builder().addRecipient(" ; ").forceRecipientsPrepared().build());
    }
}
