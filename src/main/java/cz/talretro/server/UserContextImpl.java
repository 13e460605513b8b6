/*
 * Holds one user's session within a company: the user, language code, license data and a last-used
 * time. Identity is the company key and the username joined by '#', so two instances for the same
 * user in the same company are equal and hash alike, whatever their language or license fields.
 * Logout, project access and block checks all delegate to the company context and pass this
 * instance.
 */
package cz.talretro.server;

import cz.talretro.WSProject;
import cz.talretro.api.CompanyContext;
import cz.talretro.api.User;
import cz.talretro.api.UserContext;

import java.util.Date;

/**
 * Kontext uzivatele, tzn. uzivatel pracujici s urcitou firmou
 */
public final class UserContextImpl implements UserContext {
	private final CompanyContextImpl companyContext;
	private final User user;
	private final String langCode;
	private final String customerNumber;
	private final String licenseKey;
	private final String licenseUserName;

	/** Kdy byl uzivatel naposled pouzit */
	private Date lastUsed;

	public UserContextImpl(final User user, final CompanyContextImpl companyContext, final String langCode,
			final String customerNumber, final String licenseKey, final String licenseUserName) {
		// Null and empty codes are both rejected with the same exception.
		if (langCode == null || langCode.isEmpty()) {
			throw new IllegalArgumentException("LangCode can't be null");
		}

		this.user = user;
		this.companyContext = companyContext;
		this.langCode = langCode;
		this.customerNumber = customerNumber;
		this.licenseUserName = licenseUserName;
		this.licenseKey = licenseKey;
		this.lastUsed = new Date();
	}

	/**
	 * Ends the session by asking the owning company context to log this instance out.
	 */
	public void dispose() {
		companyContext.logout(this);
	}

	@Override
	public CompanyContext getCompanyContext() {
		return companyContext;
	}

	@Override
	public User getUser() {
		return user;
	}

	@Override
	public String getUsername() {
		return user.getUsername();
	}

	@Override
	public String getLangCode() {
		return langCode;
	}

	public String getCustomerNumber() {
		return customerNumber;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public String getLicenseUserName() {
		return licenseUserName;
	}

	public WSProject getProject() {
		return companyContext.getProject(this);
	}

	public boolean hasProject() {
		// Uses getProjectIfExists and reports false when that lookup returns null.
		return companyContext.getProjectIfExists(this) != null;
	}

	private String getKey() {
		// Example: company key K1 and username user1 give "K1#user1". The user must be non-null,
		// because equals and hashCode both go through this key.
		return companyContext.getKey() + '#' + user.getUsername();
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		// Exact class comparison; because the class is final this behaves like instanceof for
		// non-null values.
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		} else {
			final UserContextImpl other = (UserContextImpl) obj;
			return getKey().equals(other.getKey());
		}
	}

	public Date getLastUsed() {
		return lastUsed;
	}

	public void setLastUsed(final Date date) {
		lastUsed = date;
	}

	public boolean isCompanyAccessBlocked() {
		return getCompanyContext().isUserBlocked(this);
	}
}
