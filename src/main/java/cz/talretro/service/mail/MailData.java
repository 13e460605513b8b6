package cz.talretro.service.mail;

/**
 * Pripraveny obsah e-mailu: odesilatel, predmet a text v podobe prosteho textu i HTML.
 */
public class MailData {

    private final String sender;
    private final String subject;
    private final String contentText;
    private final String contentHtml;

    /**
     * Nothing is checked here. contentText or contentHtml may be null when only one of the file
     * templates exists.
     */
    public MailData(String sender, String subject, String contentText, String contentHtml) {
        this.sender = sender;
        this.subject = subject;
        this.contentText = contentText;
        this.contentHtml = contentHtml;
    }

    /**
     * @return adresa odesilatele; {@code null} = vychozi odesilatel SMTP serveru
     */
    public String getSender() {
        return sender;
    }

    public String getSubject() {
        return subject;
    }

    public String getContentText() {
        return contentText;
    }

    public String getContentHtml() {
        return contentHtml;
    }
}
