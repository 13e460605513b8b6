package cz.talretro.service.activiti;

import cz.talretro.service.WSBaseService;

/**
 * Sluzba, se kterou pracuje workflow engine v aktualnim vlakne (pozadavku). Kdo ji nastavi, ten ji
 * po praci s enginem zase smaze.
 */
public final class ActivitiBaseServices {

    /**
     * One service per thread, read by engine listeners on the same thread.
     */
    private static final ThreadLocal<WSBaseService> CURRENT = new ThreadLocal<>();

    private ActivitiBaseServices() {
    }

    public static void setCurrent(WSBaseService baseService) {
        CURRENT.set(baseService);
    }

    /**
     * @return sluzba aktualniho vlakna; null, kdyz neni nastavena
     */
    public static WSBaseService getCurrent() {
        return CURRENT.get();
    }

    /**
     * remove drops the thread's entry entirely, unlike setting null, which matters on pooled
     * threads.
     */
    public static void clear() {
        CURRENT.remove();
    }
}
