package cz.talretro.vo;

/**
 * Uzivatel centralniho serveru spolu s heslem, napr. pri zakladani prvniho administratora.
 */
public class UserInfoWithPassword extends UserInfo {

    /**
     * Kept exactly as set; this class neither hashes nor checks it.
     */
    private String password;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
