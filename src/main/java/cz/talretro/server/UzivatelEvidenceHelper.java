/*
 * Serves the UZIVATELE evidence, either in the normal way or, when built with a parent, as the set
 * of persons attached to that parent. Without a parent, listing and counting go to the superclass.
 * With a parent, they use the parent's person set if the parent is an AdrUdalostAbstract, and an
 * empty set otherwise. Other methods check password-change rights and manage a user's access to
 * the current company. Adding needs a matching license group. Removal needs the project's add-user
 * right and the caller's manage-all right, and runs through a connector call.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.api.UzivatelEvidence;
import cz.talretro.client.TalreTroClient;
import cz.talretro.net.connector.TalreTroConnector;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.http.error.LocalizedBusinessException;
import cz.talretro.net.server.http.error.UserNotFoundException;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSServerException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.cs.WSConnectorMethodCaller;
import cz.talretro.service.w.impl.UzivatelBLImpl;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.AdrUdalostAbstract;
import cz.talretro.vo.w.Uzivatel;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;

public class UzivatelEvidenceHelper extends EvidenceHelper implements UzivatelEvidence {

	/**
	 * Stays null when the first constructor is used, which selects the superclass behaviour for
	 * listing and counting.
	 */
	private WSValueObject parent;

	public UzivatelEvidenceHelper(final CompanyContextImpl companyContext, final int formId,
			final EvidenceType evidenceType, final String evidenceName) {
		super(companyContext, formId, evidenceType, evidenceName);
	}

	public UzivatelEvidenceHelper(final CompanyContextImpl companyContext, final WSValueObject parent) {
		this(companyContext, 20024, EvidenceType.UZIVATELE,
				EvidenceType.UZIVATELE.getPath());
		this.parent = parent;
	}

	private Set<Uzivatel> getSet(final WSValueObjectBL voBL) throws WSBusinessException {
		// Only AdrUdalostAbstract parents carry persons; any other parent gives an empty set, so
		// its list is empty and its count is zero.
		if (parent instanceof AdrUdalostAbstract) {
			return ((AdrUdalostAbstract) parent).getOsoby();
		}
		return Collections.emptySet();
	}

	@Override
	public int getRowCountInternal(final WSValueObjectBL voBL, final String namedFilter) throws WSBusinessException {
		if (parent == null) {
			return super.getRowCountInternal(voBL, namedFilter);
		}
		// Counts the whole set; namedFilter is not applied when a parent is present.
		return getSet(voBL).size();
	}

	@Override
	public Iterator<? extends WSValueObject> listInternal(final WSValueObjectBL voBL, final String namedFilter,
			final boolean usePagingEvict, final Long offset, final Long limit) throws WSBusinessException {
		if (parent == null) {
			return super.listInternal(voBL, namedFilter, usePagingEvict, offset, limit);
		}
		// Returns the set's iterator as is, so offset, limit and namedFilter are not applied when
		// a parent is present.
		return getSet(voBL).iterator();
	}

	public boolean canChangePassword(final RequestArgs requestArgs, final String username) {
		try {
			// Both checked exceptions are rethrown wrapped in RuntimeException, so this boolean
			// method declares no throws clause.
			final UzivatelBLImpl voBL = (UzivatelBLImpl) getVoBL(requestArgs.getRequestContext());
			return voBL.canChangeUsersPassword(username);
		} catch (WSServerException e) {
			throw new RuntimeException(e);
		} catch (WSBusinessException e) {
			throw new RuntimeException(e);
		}
    }

	public boolean canChangePassword(final RequestArgs requestArgs, final Object obj) {
		final Uzivatel uziv = ((Uzivatel) obj);
        // A user with a null kod gets false; the && short-circuits before the BL is consulted.
        return uziv.getKod() != null && canChangePassword(requestArgs, uziv.getKod());
    }

	public boolean getNeedPreviousPasswordBeforeChange(final Object uzivatelObject, final String usernameLoggedIn){
		if (uzivatelObject instanceof Uzivatel) {
			final Uzivatel uzivatel = (Uzivatel)uzivatelObject;
			final String usernameOnPage = uzivatel.getKod();
			// Null-tolerant comparison: true only when the logged-in name equals the kod of the
			// given user, and two nulls count as equal. A non-Uzivatel object always gives false.
			if(StringUtils.equals(usernameLoggedIn, usernameOnPage)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean supportsSuggest(RequestArgs requestArgs) {
		return true;
	}

	public List<UserInfo> fromOtherCompanies(final RequestContext requestContext, final SecurityContext securityContext)
			throws WSBusinessException, WSServerException {
		// Expects the request principal to be a TalreTroPrincipal; the cast fails otherwise.
		final TalreTroPrincipal loggedUser = (TalreTroPrincipal) securityContext.getUserPrincipal();
		// The request principal must be a TalreTroPrincipal, and its user info is what the BL uses
		// to find users elsewhere.
		return ((UzivatelBLImpl) getVoBL(requestContext)).getOtherUsersFromCS(loggedUser.getUserInfo());
	}

	public void addUserToCurrentCompany(final RequestContext requestContext, final SecurityContext securityContext,
			final String username) throws WSBusinessException, WSServerException {
		final TalreTroPrincipal loggedUser = (TalreTroPrincipal)securityContext.getUserPrincipal();
		final DatabaseManager databaseManager = DatabaseManagerFactory.instance();
		// The lookup runs under the caller's principal; a null result becomes
		// UserNotFoundException before any group check.
		final UserInfo user = databaseManager.findUser(loggedUser, username);
		if (user == null) {
			throw new UserNotFoundException(username);
		}

		// Reads the current company's database info only to get its license group for the check
		// below.
		final DatabaseInfo databaseInfo = databaseManager.getDatabaseInfo(loggedUser, companyContext.getCompanyId(), false);
		final OpaqueId companyIdCsSkupina = databaseInfo.getLicenseGroup();
		// user has to belong to the company's license group or to the default group
		if(!Objects.equals(user.getLicenseGroup(), companyIdCsSkupina)
				&& !Objects.equals(databaseManager.getDefaultIdCsSkupina(), user.getLicenseGroup())) {
			// Reached only when the user's group matches neither the company's group nor the
			// default group. For example, a user in G1, a company in G2 and a default of G3 fail
			// here, while a user in the default group passes for any company.
			throw new LocalizedBusinessException("cannotGetAccessToCompanyDifferentGroup", "Uživatel nemůže získat přístup" +
					" do firmy, protože patří do jiné skupiny.", new Object[0]);
		}

		((UzivatelBLImpl)getVoBL(requestContext)).addUserToCurrentCompany(user);
	}


	public void removeUserAccessFromCurrentCompany(final RequestContext requestContext, final SecurityContext securityContext,
												   final String username) throws WSServerException {
		UzivatelBLImpl uzivatelBL = (UzivatelBLImpl) getVoBL(requestContext);
		// Assumes the BL's project is an UctoProject; its user record and current company drive
		// the rest of the method.
		UctoProject uctoProject = (UctoProject) uzivatelBL.getProject();
		TalreTroPrincipal loggedUser = (TalreTroPrincipal) securityContext.getUserPrincipal();
		// Both rights are required; without either one, UnauthorizedException is thrown before any
		// user lookup or connector call.
		if (uctoProject.getUzivatel().isAddUser() && loggedUser.getUserInfo().isManageAll()) {
			UserInfo user = DatabaseManagerFactory.instance().findUser(loggedUser, username);
			if (user == null) {
				throw new UserNotFoundException(username);
			}

			DatabaseInfo csFirma = uctoProject.getAktualniFirma();
			// The lambda captures the username and the project's current company and asks the
			// connector to delete the user from that company; callMethod below runs it.
			WSConnectorMethodCaller caller = new WSConnectorMethodCaller("", (TalreTroConnector connector) -> {
				connector.deleteUserFromCompany(username, csFirma, TalreTroClient.getAuthenticator());
				return true;
			});
			caller.callMethod();

		} else {
			throw new UnauthorizedException();
		}
	}

}
