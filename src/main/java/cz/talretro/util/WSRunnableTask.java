package cz.talretro.util;

/**
 * Uloha spoustena na pozadi. Chybu z {@link #processRun()} nevyhazuje dal, ale uchova ji; kdo
 * ulohu spustil, ji precte pres {@link #getThrowable()} (napr. aby ji zapsal do logu).
 */
public abstract class WSRunnableTask implements Runnable {

    private volatile Throwable throwable;

    /**
     * Vlastni prace ulohy.
     */
    public abstract void processRun() throws Throwable;

    @Override
    public final void run() {
        try {
            processRun();
        } catch (Throwable t) {
            throwable = t;
        }
    }

    /**
     * @return chyba, kterou skoncil posledni beh ulohy; null, kdyz skoncil bez chyby nebo jeste
     *         nebezel
     */
    public Throwable getThrowable() {
        return throwable;
    }
}
