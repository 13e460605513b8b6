package cz.talretro.api.changes;

import java.util.Date;

/**
 * A registered web hook: the URL that the changes of the company are posted to, the version it
 * has received changes up to and its penalty (seconds to wait after failed calls, counted from
 * the last penalty; {@link #penaltyTimer} is what remains of it).
 */
public class Hook {

    public final int id;
    public final String url;
    public final HookDataFormat dataFormat;
    public final int penalty;
    public final Date lastPenalty;
    public final int penaltyTimer;
    /**
     * This is the version the hook has received changes up to.
     */
    private final long lastVersion;
    /**
     * This is kept private and read only through getSecKey.
     */
    private final String secKey;
    private final boolean v3Api;

    /**
     * Several ints and a long sit next to each other here. Swapping penalty and penaltyTimer still
     * compiles.
     */
    public Hook(boolean v3Api, int id, String url, HookDataFormat dataFormat, long lastVersion, String secKey,
            int penalty, Date lastPenalty, int penaltyTimer) {
        this.v3Api = v3Api;
        this.id = id;
        this.url = url;
        this.dataFormat = dataFormat;
        this.lastVersion = lastVersion;
        this.secKey = secKey;
        this.penalty = penalty;
        this.lastPenalty = lastPenalty;
        this.penaltyTimer = penaltyTimer;
    }

    public long getLastVersion() {
        return lastVersion;
    }

    public String getSecKey() {
        return secKey;
    }

    public boolean isV3Api() {
        return v3Api;
    }
}
