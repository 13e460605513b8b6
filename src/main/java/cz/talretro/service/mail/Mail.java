package cz.talretro.service.mail;

import cz.talretro.api.FileResult;
import cz.talretro.vo.nast.Nastaveni;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * E-mail k odeslani: odesilatel, adresati (i kopie a skryte kopie), adresa pro odpoved, predmet,
 * text a HTML obsahu a prilohy. Sestavuje se pres {@link Builder}.
 */
public class Mail {

    private final String sender;
    private final String replyTo;
    private final String subject;
    private final List<String> recipients;
    private final List<String> ccRecipients;
    private final List<String> bccRecipients;
    private final String contentText;
    private final String contentHtml;
    private final List<FileResult> attachments;

    /**
     * The recipient lists arrive from build() already normalized and unmodifiable, so they are
     * stored as given.
     */
    private Mail(Builder b, List<String> recipients, List<String> ccRecipients, List<String> bccRecipients) {
        this.sender = b.sender;
        this.replyTo = b.replyTo;
        this.subject = b.subject;
        this.recipients = recipients;
        this.ccRecipients = ccRecipients;
        this.bccRecipients = bccRecipients;
        this.contentText = b.contentText;
        this.contentHtml = b.contentHtml;
        // The attachments are copied, so adding more to the same builder later does not change a
        // mail already built.
        this.attachments = Collections.unmodifiableList(new ArrayList<>(b.attachments));
    }

    /**
     * @return adresa odesilatele; {@code null} = vychozi odesilatel SMTP serveru
     */
    public String getSender() {
        return sender;
    }

    /**
     * @return adresa pro odpoved; {@code null} = odesilatel
     */
    public String getReplyTo() {
        return replyTo;
    }

    public String getSubject() {
        return subject;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public List<String> getCcRecipients() {
        return ccRecipients;
    }

    public List<String> getBccRecipients() {
        return bccRecipients;
    }

    public String getContentText() {
        return contentText;
    }

    public String getContentHtml() {
        return contentHtml;
    }

    public List<FileResult> getAttachments() {
        return attachments;
    }

    /**
     * Sestavuje e-mail. Pred {@link #build()} se musi adresati pripravit: {@link #prepareRecipients}
     * podle nastaveni firmy, nebo {@link #forceRecipientsPrepared()} u e-mailu mimo firmu.
     */
    public static class Builder {

        private String sender;
        private String replyTo;
        private String subject;
        private final List<String> recipients = new ArrayList<>();
        private final List<String> ccRecipients = new ArrayList<>();
        private final List<String> bccRecipients = new ArrayList<>();
        private String contentText;
        private String contentHtml;
        private final List<FileResult> attachments = new ArrayList<>();
        /**
         * build() refuses to run until prepareRecipients or forceRecipientsPrepared has set this.
         */
        private boolean recipientsPrepared;

        public Builder setSender(String sender) {
            this.sender = sender;
            return this;
        }

        public Builder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder addRecipient(String recipient) {
            recipients.add(recipient);
            return this;
        }

        public Builder addRecipients(Collection<String> recipients) {
            this.recipients.addAll(recipients);
            return this;
        }

        public Builder addCcRecipients(Collection<String> ccRecipients) {
            this.ccRecipients.addAll(ccRecipients);
            return this;
        }

        public Builder addBccRecipients(Collection<String> bccRecipients) {
            this.bccRecipients.addAll(bccRecipients);
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setContentHtml(String contentHtml) {
            this.contentHtml = contentHtml;
            return this;
        }

        public Builder addAttachment(FileResult attachment) {
            attachments.add(attachment);
            return this;
        }

        public Builder addAttachments(Collection<FileResult> attachments) {
            this.attachments.addAll(attachments);
            return this;
        }

        /**
         * Pripravi adresaty e-mailu firmy: odpovedi pujdou na e-mail firmy z nastaveni (je-li zadan).
         *
         * @param nastaveni nastaveni firmy platne ke dni odeslani; muze byt {@code null}
         */
        public Builder prepareRecipients(Nastaveni nastaveni) {
            // replyTo has no setter, so this is the only place that sets it. A blank company
            // e-mail leaves it unchanged; a non-blank one is stored trimmed.
            if (nastaveni != null && nastaveni.getEmail() != null && !nastaveni.getEmail().trim().isEmpty()) {
                replyTo = nastaveni.getEmail().trim();
            }
            // The flag is set even when nastaveni is null, so a missing settings record does not
            // stop the mail.
            recipientsPrepared = true;
            return this;
        }

        /**
         * Oznaci adresaty za pripravene bez nastaveni firmy (e-mail serveru, ne firmy).
         */
        public Builder forceRecipientsPrepared() {
            recipientsPrepared = true;
            return this;
        }

        /**
         * Rozdeli zapisy s vice adresami (oddelene carkou, strednikem nebo mezerou; zapis
         * {@code Jmeno <adresa>} zustane cely), vynecha prazdne
         * a opakovane adresy (adresa prima ma prednost pred kopii a ta pred skrytou kopii).
         *
         * @return e-mail
         * @throws MailException kdyz e-mail nema zadneho adresata
         * @throws IllegalStateException kdyz adresati nebyli pripraveni
         */
        public Mail build() throws MailException {
            if (!recipientsPrepared) {
                throw new IllegalStateException("Adresáti e-mailu nebyli připraveni.");
            }
            // One set is shared by all three lists and filled in to, cc, bcc order. That is what
            // gives direct recipients priority: an address in both to and bcc ends up only in to.
            Set<String> pouzite = new LinkedHashSet<>();
            List<String> to = normalize(recipients, pouzite);
            List<String> cc = normalize(ccRecipients, pouzite);
            List<String> bcc = normalize(bccRecipients, pouzite);
            // This check runs after normalization, so lists holding only null or blank entries
            // count as empty.
            if (to.isEmpty() && cc.isEmpty() && bcc.isEmpty()) {
                throw new MailException("Musí být uveden alespoň jeden adresát.");
            }
            return new Mail(this, to, cc, bcc);
        }

        private static List<String> normalize(List<String> adresy, Set<String> pouzite) {
            List<String> result = new ArrayList<>();
            for (String zapis : adresy) {
                if (zapis == null) {
                    continue;
                }
                for (String cast : zapis.split("[,;]")) {
                    for (String adresa : cast.contains("<") ? new String[] {cast.trim()} : cast.split("\\s+")) {
                        if (!adresa.isEmpty() && pouzite.add(adresa.toLowerCase())) {
                            result.add(adresa);
                        }
                    }
                }
            }
            return Collections.unmodifiableList(result);
        }
    }
}
