package cz.talretro.service;

/**
 * Co smi server delat s uzivateli podle zpusobu overovani. Uzivatele overuje centralni databaze
 * serveru, ktera je sama vede, takze je smi zakladat i mazat.
 */
public final class EnabledAuthAbilities {

    private EnabledAuthAbilities() {
    }

    /**
     * @return zda lze zalozit uzivatele
     */
    public static boolean createUser() {
        // Constant true, because users live in the server's own central database.
        return true;
    }

    /**
     * @return zda lze smazat uzivatele
     */
    public static boolean deleteUser() {
        // Constant true, for the same reason as createUser.
        return true;
    }
}
