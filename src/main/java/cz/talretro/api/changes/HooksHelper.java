package cz.talretro.api.changes;

import java.util.List;
import java.util.Set;

/**
 * The web hooks registered for the current company. {@code applyApiFilter} limits the hooks to
 * those of the API version of the current request.
 */
public interface HooksHelper {

    void register(Hook hook);

    void deregister(Hook hook);

    /**
     * Pass false to see the hooks of every API version.
     */
    List<Hook> getAll(boolean applyApiFilter);

    Hook get(int id, boolean applyApiFilter);

    int hooksCount(boolean applyApiFilter);

    /**
     * The URL comes as a separate argument because Hook.url is final.
     */
    void updateUrl(Hook hook, String url);

    void resetPenalty(Hook hook);

    /**
     * Records the outcome of a call of the hook.
     *
     * @return the hook's new penalty
     */
    int hookFired(int id, long lastVersion, Set<HookPenalty> penalties);
}
