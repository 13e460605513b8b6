package cz.talretro.service.w.impl;

import cz.talretro.client.TalreTroClient;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSServerException;
import cz.talretro.service.WSServerRTException;
import cz.talretro.service.cs.WSConnectorMethodCaller;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.util.FlexiContainer;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.w.Role;
import cz.talretro.vo.w.Uzivatel;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business logika uzivatelu firmy (formular 20024). Uzivatel firmy je uzivatel centralniho
 * serveru se stejnym kodem (uzivatelskym jmenem); pristup do firmy mu dava centralni server.
 * Smazany uzivatel v databazi firmy zustava s priznakem {@code deleted} a v beznem vypisu neni.
 */
public class UzivatelBLImpl extends UctoBLImpl<Uzivatel> {

    private static final Logger LOG = LoggerFactory.getLogger(UzivatelBLImpl.class);

    /** Nejvetsi delka uzivatelskeho jmena (sloupec {@code cs_uzivatel.username}). */
    private static final int MAX_USERNAME = 254;
    /**
     * matches() needs the whole name to fit, so a space, a diacritic or any other character fails.
     */
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9._@+-]+");

    /**
     * Leaves out I, O, l, 0 and 1 but keeps o. That gives 24 + 25 + 8 + 12 = 69 symbols, so 24 of
     * them carry about 146 bits.
     */
    private static final String PASSWORD_CHARS =
            "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!#$%&*+-=?@_";
    private static final int PASSWORD_LENGTH = 24;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final String ADMIN = "typPrav.admin";
    private static final String UZIVATEL = "typPrav.uzivatel";

    /**
     * The flag belongs to this instance and affects every later listing it makes until it is
     * reset.
     */
    private boolean filterNoDeletedUsersEnabled = true;

    public UzivatelBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    // ---------------------------------------------------------------- jmena a hesla

    /**
     * @return {@code null}, kdyz jmeno lze pouzit; jinak duvod, proc ne
     */
    public static String validateUserName(String userName) {
        // The checks run in order: empty, then length, then characters. A name of only spaces is
        // reported as empty, not as having bad characters.
        if (userName == null || userName.trim().isEmpty()) {
            return "Uživatelské jméno nesmí být prázdné.";
        }
        if (userName.length() > MAX_USERNAME) {
            return "Uživatelské jméno může mít nejvýše " + MAX_USERNAME + " znaků.";
        }
        if (!USERNAME.matcher(userName).matches()) {
            return "Uživatelské jméno smí obsahovat jen písmena bez diakritiky, číslice a znaky . _ @ + -.";
        }
        return null;
    }

    /**
     * @return nahodne heslo z bezpecneho generatoru: 24 znaku z pismen, cislic a symbolu
     *         (bez zamenitelnych znaku)
     */
    public static String generateSecurePassword() {
        StringBuilder sb = new StringBuilder(PASSWORD_LENGTH);
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            // nextInt(bound) gives a uniform index from 0 to 68, so no symbol is favoured.
            sb.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- vypis

    /**
     * @param enabled {@code false} = vypis obsahuje i smazane uzivatele (vychozi je skryva)
     */
    public void setFilterNoDeletedUsersEnabled(boolean enabled) {
        this.filterNoDeletedUsersEnabled = enabled;
    }

    @Override
    public WSFilter getAllFilters() {
        // The deleted = false condition is ANDed onto the inherited filter, never put in its
        // place.
        return filterNoDeletedUsersEnabled ? WSFilters.andSkipNulls(super.getAllFilters(), WSFilters.eq("deleted", false))
                : super.getAllFilters();
    }

    // ---------------------------------------------------------------- role a prava

    /**
     * Nastavi uzivateli roli; pravo pridavat uzivatele firmy ma administrator (role typu
     * {@code typPrav.admin}) a spravce vsech firem serveru.
     */
    public void changeUserRoleAndRights(Uzivatel uzivatel, UserInfo userInfo, Role role) {
        uzivatel.setRole(role);
        // && binds tighter than ||, so manageAll grants addUser whatever the role is. Without it,
        // a null role gives false. The flag is recomputed on every role change, so an earlier
        // value is lost.
        uzivatel.setAddUser(userInfo.isManageAll() || role != null && ADMIN.equals(role.getPristupK()));
    }

    // ---------------------------------------------------------------- zakladani a zmeny

    /**
     * Ulozi noveho uzivatele firmy a da mu na centralnim serveru pristup do firmy.
     */
    public void create(Uzivatel uzivatel, DatabaseInfo firma) throws WSBusinessException, WSServerException {
        // The local save comes first. If granting access on the central server fails, the saved
        // company user stays.
        update(uzivatel);
        grantAccess(Collections.singletonList(toUserInfo(uzivatel, null)), firma);
    }

    /**
     * Ulozi uzivatele firmy; zmeneny pristup k API zapise i jeho uzivateli centralniho serveru.
     */
    @Override
    public void update(Uzivatel uzivatel) throws WSBusinessException {
        // The local save happens before the central sync. The central server is written only when
        // its API flag differs. A user missing there is left alone.
        super.update(uzivatel);
        CentralServerDatabase cs = getCentralServerDatabase();
        UserInfo info = cs.findUser(uzivatel.getKod());
        if (info != null && info.isApiAccessEnabled() != uzivatel.isApiAccess()) {
            info.setApiAccessEnabled(uzivatel.isApiAccess());
            cs.createOrUpdateUserInternal(info);
        }
    }

    /**
     * Ulozi noveho uzivatele firmy.
     *
     * @param ulozitNaCs zapsat uzivatele i na centralni server
     * @param heslo heslo na centralnim serveru; {@code null} = beze zmeny
     * @throws IOException kdyz zapis na centralni server selhal
     */
    public void create(Uzivatel uzivatel, boolean ulozitNaCs, String heslo)
            throws WSBusinessException, WSServerException, IOException {
        // A persistent object is already stored, so create refuses it rather than overwrite.
        if (uzivatel.isPersistent()) {
            throw new WSBusinessException(getMessage("uzivatelJizExistuje", "Uživatel '%p' již existuje.", uzivatel.getKod()));
        }
        update(uzivatel, heslo, ulozitNaCs, null, null);
    }

    /**
     * Ulozi uzivatele firmy (noveho nebo zmeneneho).
     *
     * @param heslo nove heslo na centralnim serveru; {@code null} = beze zmeny
     * @param ulozitNaCs zapsat uzivatele i na centralni server
     * @param skupina licencni skupina noveho uzivatele centralniho serveru; {@code null} = vychozi
     * @param vychoziRole vychozi role uzivatele centralniho serveru; {@code null} = beze zmeny
     * @throws IOException kdyz zapis na centralni server selhal
     */
    public void update(Uzivatel uzivatel, String heslo, boolean ulozitNaCs, OpaqueId skupina, String vychoziRole)
            throws WSBusinessException, WSServerException, IOException {
        // The name is checked before anything is saved, so an invalid name reaches neither
        // database.
        String chyba = validateUserName(uzivatel.getKod());
        if (chyba != null) {
            throw new WSBusinessException(chyba);
        }
        update(uzivatel);
        // With no central-server write and no password, only the local save is done.
        if (!ulozitNaCs && heslo == null) {
            return;
        }
        try {
            CentralServerDatabase cs = getCentralServerDatabase();
            if (ulozitNaCs) {
                // The existing central record is reused so that the fields toUserInfo does not set
                // (API access, license group, default role) keep their values.
                UserInfo stavajici = cs.findUser(uzivatel.getKod());
                UserInfo info = toUserInfo(uzivatel, stavajici);
                // An explicit group wins, then the existing group. Only a user with no group gets
                // the default one.
                if (skupina != null) {
                    info.setLicenseGroup(skupina);
                } else if (info.getLicenseGroup() == null) {
                    info.setLicenseGroup(cs.getDefaultGroup());
                }
                if (vychoziRole != null) {
                    info.setDefaultRole(vychoziRole);
                }
                cs.createOrUpdateUserInternal(info);
            }
            // The password is set after createOrUpdateUserInternal, so a new user already exists
            // there.
            if (heslo != null) {
                cs.setPassword(uzivatel.getKod(), heslo);
            }
        } catch (WSServerRTException e) {
            // The local save above is not undone when the central server fails.
            throw new IOException(getMessage("uzivatelNelzeZmenit", "Nepodařilo se změnit uživatele."), e);
        }
    }

    /**
     * Smaze uzivatele firmy: uzivatel dostane priznak smazani (zaznamy firmy na nej dal odkazuji)
     * a centralni server mu odebere pristup do firmy.
     */
    public void delete(Uzivatel uzivatel) throws WSBusinessException {
        if (uzivatel == null) {
            return;
        }
        // Works on the stored record, so unsaved edits to the passed object are not written. Only
        // the flag changes.
        Uzivatel ulozeny = findByPkStrict(uzivatel.getId());
        // This is a soft delete: the row stays because company records still reference it.
        ulozeny.setDeleted(true);
        update(ulozeny);
        DatabaseInfo firma = getUctoProject().getAktualniFirma();
        // With no current company, only the local flag is set.
        if (firma != null) {
            String kod = ulozeny.getKod();
            try {
                new WSConnectorMethodCaller("", connector -> {
                    connector.deleteUserFromCompany(kod, firma, TalreTroClient.getAuthenticator());
                    return true;
                }).callMethod();
            } catch (WSServerException e) {
                // The deleted flag is already saved when removing access fails.
                throw new WSBusinessException(e.getMessage(), e);
            }
        }
    }

    /**
     * Zalozi systemoveho uzivatele pro pristup pres REST API (napr. uzivatele doplnku): uzivatel
     * centralniho serveru s pristupem k API, heslem a pristupem do aktualni firmy, v roli
     * {@code typPrav.uzivatel}.
     */
    public Uzivatel createRestApiUser(String username, String password) throws WSBusinessException, WSServerException {
        Uzivatel uzivatel = new Uzivatel();
        uzivatel.setKod(username);
        uzivatel.setSystemUser(true);
        uzivatel.setApiAccess(true);
        RoleBLImpl roleBL = (RoleBLImpl) getVoBL(20029);
        uzivatel.setRole(roleBL.findStandardRole(UZIVATEL));
        try {
            // With false and null this does only the local save. The central record is built below
            // so that API access and the default group can be set explicitly.
            create(uzivatel, false, null);
            CentralServerDatabase cs = getCentralServerDatabase();
            UserInfo info = toUserInfo(uzivatel, null);
            info.setLicenseGroup(cs.getDefaultGroup());
            info.setApiAccessEnabled(true);
            cs.createOrUpdateUserInternal(info);
            // The password is set only after the user exists on the central server.
            cs.setPassword(username, password);
            grantAccess(Collections.singletonList(info), getUctoProject().getAktualniFirma());
        } catch (IOException | WSServerRTException e) {
            throw new WSServerException(getMessage("uzivatelNelzeZmenit", "Nepodařilo se změnit uživatele."), e);
        }
        return uzivatel;
    }

    // ---------------------------------------------------------------- pristup do firmy

    /**
     * Uzivatel centralniho serveru, ktery vstupuje do firmy: najde jeho neodstraneneho uzivatele
     * firmy. Spravce vsech firem a uzivatel obnovujici firmu ze zalohy, ktery v obnovenych datech
     * neni, se do firmy zalozi (smazany se obnovi) jako administrator. Udaje uzivatele firmy se
     * srovnaji s centralnim serverem.
     *
     * @return uzivatel firmy; {@code null}, kdyz do firmy vstoupit nesmi
     */
    public Uzivatel loadUzivatelProVstupDoFirmy(UserInfo userInfo, DatabaseInfo firma, boolean restoringCompany)
            throws WSBusinessException, WSServerException {
        Uzivatel uzivatel = findByCode(userInfo.getUsername());
        // Only a manager of all companies or a restore may create or revive the company user.
        boolean zalozit = userInfo.isManageAll() || restoringCompany;
        if (uzivatel == null || uzivatel.isDeleted()) {
            if (!zalozit) {
                return null;
            }
            if (uzivatel == null) {
                uzivatel = new Uzivatel();
                uzivatel.setKod(userInfo.getUsername());
            }
            uzivatel.setDeleted(false);
            // A revived or new user always gets the admin role. changeUserRoleAndRights also
            // recomputes addUser.
            changeUserRoleAndRights(uzivatel, userInfo, ((RoleBLImpl) getVoBL(20029)).findStandardRole(ADMIN));
            LOG.info("Uzivatel {} zalozen ve firme {} pri vstupu", userInfo.getUsername(),
                    firma != null ? firma.getDbNazev() : null);
        }
        // Central-server data overwrites the local name, contact details and flags on every entry.
        uzivatel.setJmeno(userInfo.getGivenName());
        uzivatel.setPrijmeni(userInfo.getFamilyName());
        uzivatel.setEmail(userInfo.getEmail());
        uzivatel.setMobil(userInfo.getMobile());
        uzivatel.setSystemUser(userInfo.isSystemUser());
        uzivatel.setApiAccess(userInfo.isApiAccessEnabled());
        // The API flag was just copied from the central server, so update() writes nothing back
        // there.
        update(uzivatel);
        return uzivatel;
    }

    /**
     * Prihlaseny uzivatel smi menit heslo sve a heslo uzivatele, ktereho smi spravovat: sam smi
     * pridavat uzivatele firmy a cizi spravce vsech firem smi menit jen spravce vsech firem.
     */
    public boolean canChangeUsersPassword(String username) throws WSServerException, WSBusinessException {
        UctoProject project = getUctoProject();
        Uzivatel prihlaseny = project.getUzivatel();
        if (prihlaseny == null || project.isUzivBlocked()) {
            return false;
        }
        // username must not be null. The comparison is case-sensitive, and a user's own password
        // is allowed even without addUser.
        if (username.equals(prihlaseny.getKod())) {
            return true;
        }
        UserInfo prihlasenyInfo = project.getLoggedUserInfo();
        boolean spravceVsech = prihlasenyInfo != null && prihlasenyInfo.isManageAll();
        if (!prihlaseny.isAddUser() && !spravceVsech) {
            return false;
        }
        UserInfo cil;
        try {
            cil = getCentralServerDatabase().findUser(username);
        } catch (WSServerRTException e) {
            throw new WSServerException(e.getMessage(), e);
        }
        Uzivatel spravovany = findByCode(username);
        // The target must exist on the central server and as a non-deleted company user.
        if (cil == null || spravovany == null || spravovany.isDeleted()) {
            return false;
        }
        // A user who is not a manager of all companies may change only targets who are not
        // managers of all companies either.
        return spravceVsech || !cil.isManageAll();
    }

    /**
     * @return uzivatele centralniho serveru ze skupiny prihlaseneho uzivatele nebo z vychozi
     *         skupiny, kteri ve firme nejsou (nebo jsou smazani); systemove uzivatele vynecha
     */
    public List<UserInfo> getOtherUsersFromCS(UserInfo loggedUser) throws WSBusinessException, WSServerException {
        List<UserInfo> users = new ArrayList<>();
        try {
            CentralServerDatabase cs = getCentralServerDatabase();
            OpaqueId vychozi = cs.getDefaultGroup();
            for (UserInfo user : cs.findUsers()) {
                // System users are skipped, and so are users whose group is neither the logged
                // user's nor the default. Objects.equals treats two null groups as equal.
                if (user.isSystemUser() || !Objects.equals(user.getLicenseGroup(), loggedUser.getLicenseGroup())
                        && !Objects.equals(user.getLicenseGroup(), vychozi)) {
                    continue;
                }
                // This makes one company-database lookup per central-server user.
                Uzivatel uzivatel = findByCode(user.getUsername());
                if (uzivatel == null || uzivatel.isDeleted()) {
                    users.add(user);
                }
            }
        } catch (WSServerRTException e) {
            throw new WSServerException(e.getMessage(), e);
        }
        return users;
    }

    /**
     * Prida uzivatele centralniho serveru do aktualni firmy: zalozi (nebo obnovi) jeho uzivatele
     * firmy ve vychozi roli uzivatele, jinak v roli {@code typPrav.uzivatel}, a da mu pristup.
     */
    public void addUserToCurrentCompany(UserInfo user) throws WSBusinessException, WSServerException {
        Uzivatel uzivatel = findByCode(user.getUsername());
        if (uzivatel == null) {
            uzivatel = new Uzivatel();
            uzivatel.setKod(user.getUsername());
        }
        // An active user with a role keeps it. A default role code that finds no role falls back
        // to typPrav.uzivatel.
        if (uzivatel.getRole() == null || uzivatel.isDeleted()) {
            RoleBLImpl roleBL = (RoleBLImpl) getVoBL(20029);
            Role role = user.getDefaultRole() != null ? roleBL.findByCode(user.getDefaultRole()) : null;
            changeUserRoleAndRights(uzivatel, user, role != null ? role : roleBL.findStandardRole(UZIVATEL));
        }
        uzivatel.setDeleted(false);
        uzivatel.setJmeno(user.getGivenName());
        uzivatel.setPrijmeni(user.getFamilyName());
        uzivatel.setEmail(user.getEmail());
        uzivatel.setMobil(user.getMobile());
        update(uzivatel);
        // Access is granted only after the local save succeeds.
        grantAccess(Collections.singletonList(user), getUctoProject().getAktualniFirma());
    }

    // ---------------------------------------------------------------- pomocne

    private static void grantAccess(List<UserInfo> users, DatabaseInfo firma) throws WSServerException {
        new WSConnectorMethodCaller("", connector ->
                connector.createUsersWithAccess(users, firma, TalreTroClient.getAuthenticator())).callMethod();
    }

    /**
     * @return uzivatel centralniho serveru s udaji uzivatele firmy; ostatni udaje z {@code stavajici}
     */
    private static UserInfo toUserInfo(Uzivatel uzivatel, UserInfo stavajici) {
        // When stavajici is given, that object is changed in place and returned.
        UserInfo info = stavajici != null ? stavajici : new UserInfo();
        info.setUsername(uzivatel.getKod());
        info.setGivenName(uzivatel.getJmeno());
        info.setFamilyName(uzivatel.getPrijmeni());
        info.setEmail(uzivatel.getEmail());
        info.setMobile(uzivatel.getMobil());
        info.setSystemUser(uzivatel.isSystemUser());
        return info;
    }

    /**
     * The component is looked up on every call, not cached.
     */
    private static CentralServerDatabase getCentralServerDatabase() {
        return FlexiContainer.getMainComponent(CentralServerDatabase.class);
    }
}
