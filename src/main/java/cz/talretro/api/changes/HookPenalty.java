package cz.talretro.api.changes;

/**
 * What went wrong in a call of a web hook; the scores of a call's penalties add up to the seconds
 * the hook waits before it is called again.
 */
public enum HookPenalty {
    /** The hook's URL could not be reached or answered with an error status. */
    CALL_FAILED(30, true);

    /** The longest wait, one hour. */
    static final int MAX_PENALTY = 3600;

    public final int score;
    public final boolean isFailure;

    HookPenalty(int score, boolean isFailure) {
        this.score = score;
        this.isFailure = isFailure;
    }

    /**
     * The hook's new penalty: a failure doubles the current penalty (at least the score of the
     * call's penalties, at most {@link #MAX_PENALTY}); a successful call leaves only the score of
     * its penalties.
     */
    public static int calculate(int currentPenalty, boolean isFailure, int penaltySum) {
        if (isFailure) {
            // For example, penalties go 0, then 30 (the score), then 60, 120, and so on. A current
            // penalty of 2400 doubles to 4800, which is capped at 3600.
            return Math.min(MAX_PENALTY, Math.max(penaltySum, currentPenalty * 2));
        }
        // On success currentPenalty is ignored.
        return penaltySum;
    }
}
