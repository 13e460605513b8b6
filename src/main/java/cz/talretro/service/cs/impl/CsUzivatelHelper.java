package cz.talretro.service.cs.impl;

import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.w.impl.UzivatelBLImpl;
import cz.talretro.util.FlexiContainer;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.UserInfoWithPassword;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uzivatele centralniho serveru: zalozeni administratora a dotazy na existenci uzivatelu.
 */
public final class CsUzivatelHelper {

    private static final Logger LOG = LoggerFactory.getLogger(CsUzivatelHelper.class);

    private CsUzivatelHelper() {
    }

    /**
     * Zalozi (nebo prepise) administratora serveru: spravuje vsechny firmy a uzivatele, patri do
     * vychozi skupiny, neni-li skupina dana, a prihlasuje se zadanym heslem.
     *
     * @throws WSBusinessException kdyz jmeno nebo heslo nejde pouzit
     */
    public static void addAdminUser(UserInfoWithPassword userInfo) throws WSBusinessException {
        // Validation runs before any database access, so a rejected name changes nothing. A
        // non-null result is the message shown to the user.
        String chyba = UzivatelBLImpl.validateUserName(userInfo.getUsername());
        if (chyba != null) {
            throw new WSBusinessException(chyba);
        }
        if (userInfo.getPassword() == null || userInfo.getPassword().isEmpty()) {
            throw new WSBusinessException("Heslo administrátora nesmí být prázdné.");
        }
        CentralServerDatabase cs = getCentralServerDatabase();
        // An explicit license group from the caller is kept. Only a missing one is replaced by the
        // server's default group.
        if (userInfo.getLicenseGroup() == null) {
            userInfo.setLicenseGroup(cs.getDefaultGroup());
        }
        // These flags are forced whatever the caller sent, so every admin manages everything, is
        // unblocked and is not a system user.
        userInfo.setManageAll(true);
        userInfo.setBlocked(false);
        userInfo.setSystemUser(false);
        cs.createOrUpdateUserInternal(userInfo);
        // The password is set by user name after the user record has been written.
        cs.setPassword(userInfo.getUsername(), userInfo.getPassword());
        LOG.info("Zalozen administrator serveru {}", userInfo.getUsername());
    }

    /**
     * @return ti z uzivatelu, ktere centralni server zna (podle uzivatelskeho jmena), v puvodnim
     *         poradi
     */
    public static List<UserInfo> filterExistingOnCs(List<UserInfo> users) {
        CentralServerDatabase cs = getCentralServerDatabase();
        List<UserInfo> existing = new ArrayList<>();
        // There is one lookup per user. An empty input gives an empty list, and duplicate entries
        // are kept as often as they occur.
        for (UserInfo user : users) {
            if (cs.findUser(user.getUsername()) != null) {
                existing.add(user);
            }
        }
        return existing;
    }

    static CentralServerDatabase getCentralServerDatabase() {
        return FlexiContainer.getMainComponent(CentralServerDatabase.class);
    }
}
