/*
 * Handles company settings for an evidence. It reads the settings record for the current calendar
 * date, derives a contact email and the ic value, and manages logo and podRaz attachments tied to
 * a settings id. It also reads, partially updates and removes the SMTP configuration. Most methods
 * get the request's business-logic object through getVoBL and cast a specific BL fetched from it
 * by a numeric code. The email lookup falls back from the settings record to admin users matched
 * in the central server database. Attachment lookup, creation and deletion each share one private
 * method, parametrised by the attachment type key, and DAO or IO failures are rewrapped as
 * WSBusinessException.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.NamedUserType;
import cz.talretro.api.NastaveniEvidence;
import cz.talretro.api.ObjectTitle;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.SmtpAuthenticator;
import cz.talretro.api.SmtpConf;
import cz.talretro.api.SmtpNastaveni;
import cz.talretro.api.UserContext;
import cz.talretro.config.SmtpServerSettingHelper;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.WSDaoLocalizedException;
import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.mail.MailerTool;
import cz.talretro.service.nast.impl.NastaveniBLImpl;
import cz.talretro.service.w.impl.PrilohaBLImpl;
import cz.talretro.service.w.impl.RoleBLImpl;
import cz.talretro.service.w.impl.UzivatelBLImpl;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSUIUtil;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.nast.Nastaveni;
import cz.talretro.vo.w.Priloha;
import cz.talretro.vo.w.PrilohaUcto;
import cz.talretro.vo.w.Role;
import cz.talretro.vo.w.Uzivatel;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NastaveniEvidenceHelper extends EvidenceHelper implements NastaveniEvidence {

	private static final Logger LOG = LoggerFactory.getLogger(NastaveniEvidenceHelper.class);
	
	public NastaveniEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
		super(companyContext, formId, evidenceType, evidenceName);
	}

	/**
	 * Resolves the project for the requesting user's context and asks it for the settings valid at
	 * the current calendar date; other methods here cast the result to Nastaveni.
	 */
	@Override
	public WSIdable getAktualniNastaveni(RequestArgs requestArgs) throws WSDaoLocalizedException {
		UctoProject project = (UctoProject) companyContext.getProject(requestArgs.getRequestContext().getUserContext());
		return project.getNastaveni(WSCalendarUtil.getActualCalendar());
	}

	/**
	 * Fetches the BL registered under 1004 from the request's BL and returns its legislation state
	 * code.
	 */
	@Override
	public String getStatLegislativyCode(RequestArgs requestArgs) throws WSDaoException {
		WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
		NastaveniBLImpl nastaveniBL = (NastaveniBLImpl) voBl.getVoBL(1004);
		return nastaveniBL.getStatLegislativyCode();
	}

	/**
	 * The email on the current settings record wins; only when it is blank does the method run the
	 * admin-user search, which queries roles, users and the central server database.
	 */
	@Override
	public String getContactEmail(RequestArgs requestArgs) throws WSDaoException {
		String emailFromNastaveni = getEmailFromNastaveni(requestArgs);
		if (!WSStringUtils.isBlank(emailFromNastaveni)) {
			return emailFromNastaveni;
		}

		return getEmailFromAdminUser(requestArgs);
	}

	/**
	 * Blank or null ic becomes an empty string, so callers never receive null.
	 */
	@Override
	public String getIc(RequestArgs requestArgs) throws WSDaoException {
		Nastaveni nastaveni = (Nastaveni) getAktualniNastaveni(requestArgs);
		String ic = nastaveni.getIc();
		return WSStringUtils.defaultIfBlank(ic, "");
	}

	/**
	 * Returns an empty string for a null or blank email, which lets getContactEmail test blankness
	 * alone.
	 */
	private String getEmailFromNastaveni(RequestArgs requestArgs) throws WSDaoException {
		Nastaveni nastaveni = (Nastaveni) getAktualniNastaveni(requestArgs);
		String email = nastaveni.getEmail();
		return WSStringUtils.defaultIfBlank(email, "");
	}

	/**
	 * Admin users come from the user BL (20024) and role BL (20029), so their visibility follows
	 * the requesting context.
	 */
	private String getEmailFromAdminUser(RequestArgs requestArgs) throws WSDaoException {
		CentralServerDatabase csDb = DatabaseManagerFactory.instance()
				.getCentralServerDatabase();

		WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
		UzivatelBLImpl uzivatelBL = (UzivatelBLImpl) voBL.getVoBL(20024);
		RoleBLImpl roleBL = (RoleBLImpl) voBL.getVoBL(20029);

		// Admin roles are those whose pristupK equals typPrav.admin; every user holding any of
		// them is read, then looked up in the central database by kod.
		List<Role> adminRoles = roleBL.readTO(WSFilters.eq("pristupK", "typPrav.admin"));
		List<Uzivatel> adminUsers = uzivatelBL.readTO(WSFilters.in("role", adminRoles));

		Map<Uzivatel, UserInfo> users = new HashMap<>();
		// findUser may return null for a user with no central record; such entries stay in the map
		// and are dropped by the first filter below.
		adminUsers.forEach(u -> users.put(u, csDb.findUser(u.getKod())));

		// most recently logged-in active admins first
		List<Pair<String, String>> emails = users.entrySet().stream()
				.filter(u -> u.getValue() != null)
				.filter(u -> !u.getValue().isBlocked() && !u.getValue().isManageAll())
				.filter(u -> u.getValue().getUserType() == NamedUserType.NORMAL)
				.filter(u -> StringUtils.isNotBlank(u.getKey().getEmail()) || StringUtils.isNotBlank(u.getValue().getEmail()))
				.filter(u -> u.getValue().getLastLoginDate() != null)
				.sorted(Comparator.comparing((Map.Entry<Uzivatel, UserInfo> u) -> u.getValue().getLastLoginDate())
						.thenComparing(u -> u.getValue().getUsername())
						.reversed())
				.map(u -> Pair.of(u.getKey().getEmail(), u.getValue().getEmail()))
				.collect(Collectors.toList());

		// Sorting is by last login date, then username, both reversed, so equal dates put
		// usernames in descending order. The first company-side email (left) wins over every
		// central email (right); central emails are used only when no candidate has a company one,
		// else "". Example: sorted users A (company blank, central a@x) then B (company b@x) yield
		// b@x.
		Optional<String> emailFromCompany = emails.stream().filter(e -> StringUtils.isNotBlank(e.getLeft())).map(Pair::getLeft)
				.findFirst();
		return emailFromCompany.orElseGet(() -> emails.stream().filter(e -> StringUtils.isNotBlank(e.getRight())).map(Pair::getRight)
				.findFirst().orElse(""));
	}

	/**
	 * Returns the id of the settings record's typPrilohy.logo attachment, or null when none is
	 * linked.
	 */
	@Override
	public Integer logoId(int nastaveniId, RequestArgs requestArgs) throws WSBusinessException {
		return prilohaKNastaveniId(nastaveniId, "typPrilohy.logo", requestArgs);
	}

	/**
	 * Same lookup as logoId, for the typPrilohy.podRaz attachment type.
	 */
	@Override
	public Integer podrazId(int nastaveniId, RequestArgs requestArgs) throws WSBusinessException {
		return prilohaKNastaveniId(nastaveniId, "typPrilohy.podRaz", requestArgs);
	}

	/**
	 * Uses the attachment BL under 1029; a missing attachment gives null rather than an exception,
	 * which deletePrilohaKNastaveni relies on, while DAO errors are rewrapped.
	 */
	private Integer prilohaKNastaveniId(int nastaveniId, String typPrilohyK, RequestArgs requestArgs) throws WSBusinessException {
		try {
			WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
			PrilohaBLImpl prilohaVoBl = (PrilohaBLImpl) voBl.getVoBL(1029);
			Priloha priloha = prilohaVoBl.findPrilohaKNastaveni(nastaveniId, typPrilohyK);
			return priloha != null ? priloha.getId() : null;
		} catch (WSDaoException e) {
			throw new WSBusinessException(e);
		}
	}

	/**
	 * Delegates with the logo type key; the file must be an image ImageIO can read.
	 */
	@Override
	public int createLogo(int nastaveniId, File logo, String fileName, RequestArgs requestArgs)
			throws WSBusinessException {
		return createPrilohaKNastaveni(nastaveniId, logo, fileName, "typPrilohy.logo", requestArgs);
	}

	/**
	 * Same flow as createLogo, with the podRaz type key.
	 */
	@Override
	public int createPodraz(int nastaveniId, File podraz, String fileName, RequestArgs requestArgs)
			throws WSBusinessException {
		return createPrilohaKNastaveni(nastaveniId, podraz, fileName, "typPrilohy.podRaz", requestArgs);
	}

	/**
	 * The attachment metadata is built before anything is stored, so an unreadable image fails
	 * early. The file's canonical path, settings id and type key then go to the BL. The returned
	 * id is read from priloha after that call, and IO errors from reading or path resolution are
	 * rewrapped.
	 */
	private int createPrilohaKNastaveni(int nastaveniId, File data, String fileName, String typPrilohyK, RequestArgs requestArgs) throws WSBusinessException {
		try {
			WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
			PrilohaBLImpl prilohaVoBl = (PrilohaBLImpl) voBl.getVoBL(1029);
			Priloha priloha = newPriloha(data, fileName, prilohaVoBl, typPrilohyK);

			prilohaVoBl.createPrilohaNastaveni(data.getCanonicalPath(), nastaveniId, priloha, null, typPrilohyK, true);
			return priloha.getId();
		} catch (IOException e) {
			throw new WSBusinessException(e);
		}
	}

	/**
	 * Builds an unsaved PrilohaUcto holding the preview, size, owner and display ratio of the
	 * image.
	 */
	private Priloha newPriloha(File data, String fileName, PrilohaBLImpl voBl, String typK) throws IOException,
			WSBusinessException {
		// ImageIO.read returns null when no installed reader recognises the file; that case
		// becomes a localized unknown-format error.
		BufferedImage image = ImageIO.read(data);
		if (image == null) {
			throw new WSBusinessException(voBl.getMessage("nastaveniLogoNeznamyFormat",
					"Neznámý formát obrázku."));
		}

		// The preview is the image scaled to a 150 by 150 target and encoded by WSUIUtil.
		BufferedImage thumbnail = WSUIUtil.scaleImageEnlarge(image, new Dimension(150, 150));

		Priloha priloha = new PrilohaUcto();
		priloha.setContentType("image/jpeg");
		priloha.setNazSoub(fileName);
		priloha.setTypK(typK);
		priloha.setUzivatel(voBl.getUctoProject().getUzivatel());
		priloha.setPreview(WSUIUtil.encodeImage(thumbnail));
		priloha.setDataSize(data.length());
		int x = image.getWidth();
		int y = image.getHeight();
		// Longer side divided by shorter side is always at least 1, so after the 0.8 factor and
		// the cap the rate lies between 0.8 and 1. Example: 300 by 200 gives 1.5 times 0.8, which
		// is 1.2 and is capped to 1; 100 by 90 gives about 0.889.
		double res = ((double) Math.max(x, y) / Math.min(x, y)) * 0.8;
		if (res > 1) {
			res = 1;
		}
		priloha.setPictureRate(res);

		return priloha;
	}

	/**
	 * Removes the logo attachment; nothing happens when none exists.
	 */
	@Override
	public void deleteLogo(int nastaveniId, RequestArgs requestArgs) throws WSBusinessException {
		deletePrilohaKNastaveni(nastaveniId, "typPrilohy.logo", requestArgs);
	}

	/**
	 * Removes the podRaz attachment; nothing happens when none exists.
	 */
	@Override
	public void deletePodraz(int nastaveniId, RequestArgs requestArgs) throws WSBusinessException {
		deletePrilohaKNastaveni(nastaveniId, "typPrilohy.podRaz", requestArgs);
	}

	/**
	 * The existence check turns deleting an absent attachment into a silent return instead of a BL
	 * delete call.
	 */
	private void deletePrilohaKNastaveni(int nastaveniId, String typPrilohyK, RequestArgs requestArgs) throws WSBusinessException {
		if (prilohaKNastaveniId(nastaveniId, typPrilohyK, requestArgs) == null) {
			return;
		}

		try {
			WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
			PrilohaBLImpl prilohaVoBl = (PrilohaBLImpl) voBl.getVoBL(1029);
			prilohaVoBl.deletePrilohaNastaveni(nastaveniId, typPrilohyK);
		} catch (WSDaoException e) {
			throw new WSBusinessException(e);
		}
	}

	/**
	 * A missing stored configuration raises a not-found error. A non-empty testMail sends a test
	 * message with the stored configuration, using the project's bundle, before it is converted to
	 * SmtpNastaveni.
	 */
	@Override
	public SmtpNastaveni getSmtpConf(String testMail, RequestArgs requestArgs) throws WSBusinessException {
		final SmtpServerSettingHelper helper = new SmtpServerSettingHelper(getProject(requestArgs.getRequestContext()));
		SmtpConf conf = helper.getSmtpConfSettingFromDB();
		if (conf == null) {
			throw new WSObjectNotFoundException("", SmtpConf.class.getSimpleName(), "smtpSeverNotSet",
					"Není nastaven SMTP server.");
		}
		if (!WSStringUtils.isEmpty(testMail)) {
			new MailerTool().sendTestMail(testMail, conf, getProject(requestArgs.getRequestContext()).getBundle());
		}
		return SmtpNastaveni.from(conf);
	}

	/**
	 * Works as a partial update: each field left null in newConf keeps the stored value, or stays
	 * null when nothing is stored. A non-null blank string does replace the stored value.
	 */
	@Override
	public void setSmtpConf(SmtpNastaveni newConf, RequestArgs requestArgs) throws WSBusinessException {
		final SmtpServerSettingHelper helper = new SmtpServerSettingHelper(getProject(requestArgs.getRequestContext()));
		try {
			SmtpConf currentConf = helper.getSmtpConfSettingFromDB();

			String host = (newConf.getHost() != null) ? newConf.getHost() : (currentConf != null ? currentConf.getHost() : null);
			String port = (newConf.getPort() != null) ? newConf.getPort() : (currentConf != null ? currentConf.getPort() : null);
			String defaultFrom = (newConf.getDefaultFrom() != null) ? newConf.getDefaultFrom() :
					(currentConf != null ? currentConf.getDefaultFrom() : null);
			// Host, port and default sender are validated together after merging and before any
			// authentication handling or saving.
			helper.checkValid(host, port, defaultFrom);

			SmtpAuthenticator currentAuth = currentConf != null ? currentConf.getAuthenticator() : null;
			String username = (newConf.getUsername() != null ? newConf.getUsername() :
					(currentAuth != null ? currentAuth.getUsername() : null));
			// The new password is taken in plain text. An authenticator is built, with trimmed
			// values, only when both merged username and password are non-blank, so a blank
			// username saves the configuration without authentication.
			String newPassword = newConf.getPassword() != null ? newConf.getPassword().getPlainText() : null;
			String password = newPassword != null ? newPassword : (currentAuth != null ? currentAuth.getPassword() : null);

			SmtpConf.EncryptionMode encryptionMode = (newConf.getEncryptionMode() != null) ? newConf.getEncryptionMode() :
					(currentConf != null ? currentConf.getEncryptionMode() : null);

			SmtpAuthenticator authenticator = StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password) ?
					new SmtpAuthenticator(username.trim(), password.trim()) : null;
			// Example: newConf sets only host while the stored config has port 25 and user u with
			// password p; the saved config has the new host, port 25, the old sender and mode, and
			// u/p.
			helper.saveSmtpConf(new SmtpConf(host, port, defaultFrom, encryptionMode, authenticator));
		} catch (JSONException | GeneralSecurityException | UnsupportedEncodingException e) {
			throw new WSBusinessException(e.getMessage(), e);
		}
	}

	/**
	 * Removes the stored SMTP setting for the request's project.
	 */
	@Override
	public void deleteSmtpConf(RequestArgs requestArgs) {
		new SmtpServerSettingHelper(getProject(requestArgs.getRequestContext())).removeSmtpConfSetting();
	}

	/**
	 * The anonymous title provider captures requestArgs, so its language comes from the user
	 * context of the request that created it. The title is the localized company.settings label,
	 * with the short-formatted platiOdData date in parentheses when that date is set.
	 */
	@Override
	public ObjectTitle getObjectTitle(RequestArgs requestArgs) {
		return new ObjectTitle() {
			@Override
			public String getTitle(WSIdable obj) {
				UserContext userContext = requestArgs.getRequestContext().getUserContext();
				Nastaveni nastaveni = (Nastaveni) obj;
				String title = getCompanyContext().getLang(userContext, "labels", "company.settings");
				if (nastaveni.getPlatiOdData() == null) {
					return title;
				} else {
					return title + " (" + WSFormatUtil.formatToShortDate(nastaveni.getPlatiOdData()) + ")";
				}
			}
		};
	}
}
