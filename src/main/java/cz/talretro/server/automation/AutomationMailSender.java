/*
 * Builds and sends an email that carries an automation result as an attachment, over the given
 * SMTP configuration. Recipients, subject and body come from a multi-valued parameter map. Subject
 * and body fall back to localized defaults, and at least one mailTo recipient is required.
 */
package cz.talretro.server.automation;

import cz.talretro.api.SmtpConf;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.service.mail.Mail;
import cz.talretro.service.mail.MailUtil;
import cz.talretro.service.mail.MailerTool;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSTranslationUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AutomationMailSender {
	private final UctoBLImpl<?> bl;

	public AutomationMailSender(final UctoBLImpl<?> bl) {
		this.bl = bl;
	}

	public void send(final ApiCallMailResult result, final Map<String, List<String>> params, final SmtpConf smtpConf) throws WSBusinessException {
		// The same body text fills both the plain-text and the HTML part, and prepareRecipients
		// receives the project settings for the current calendar.
		final Mail mail = new Mail.Builder()
				.setSender(new MailUtil().resolveSender(bl, bl.getUctoProject(), null))
				.addRecipients(requiredValues(params, "mailTo"))
				.addCcRecipients(values(params, "mailCc"))
				.addBccRecipients(values(params, "mailBcc"))
				.setSubject(defaultSubject(params))
				.setContentText(defaultBody(params))
				.setContentHtml(defaultBody(params))
				.addAttachment(result.getAttachment())
				.prepareRecipients(bl.getUctoProject().getNastaveni(WSCalendarUtil.getActualCalendar()))
				.build();
		new MailerTool().send(mail, smtpConf);
	}

	private List<String> requiredValues(final Map<String, List<String>> params, final String name) throws WSBusinessException {
		final List<String> values = values(params, name);
		// A missing key and an empty list both count as no recipients and fail with a localized
		// message.
		if (values.isEmpty()) {
			throw new WSBusinessException(bl.getMessage("automationMailRecipientsMissing", "Musí být uveden alespoň jeden adresát."));
		}
		return values;
	}

	private List<String> values(final Map<String, List<String>> params, final String name) {
		final List<String> values = params.get(name);
		// An absent key gives an empty list, so the optional Cc and Bcc values can be passed
		// straight to the builder.
		return values != null ? values : Collections.emptyList();
	}

	private String defaultSubject(final Map<String, List<String>> params) {
		final String subject = firstValue(params, "mailSubject");
		return subject != null ? subject : plainMessage("automationMailDefaultSubject", "Výsledek naplánované automatizace");
	}

	private String defaultBody(final Map<String, List<String>> params) {
		final String body = firstValue(params, "mailBody");
		return body != null ? body : plainMessage("automationMailDefaultBody", "V příloze najdete výsledek naplánované automatizace.");
	}

	private String plainMessage(final String key, final String fallback) {
		// Message codes and markers are stripped so that the text reads plainly in the mail.
		return WSTranslationUtil.removeMessageCodesAndMarkers(bl.getMessage(key, fallback));
	}

	private String firstValue(final Map<String, List<String>> params, final String name) {
		final List<String> values = params.get(name);
		// Only the first value counts; an absent or empty list yields null, which makes the caller
		// fall back to the default.
		return values != null && !values.isEmpty() ? values.get(0) : null;
	}
}
