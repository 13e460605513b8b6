package cz.talretro.util;

/**
 * Uloha pro volani, ktere ulohu vyzaduje, ale bezi primo ve vlakne volajiciho: sama nic nedela,
 * praci vykona volana metoda.
 */
public class FakeRunnableTask extends WSRunnableTask {

    /**
     * Empty on purpose, so running this task performs no work of its own.
     */
    @Override
    public void processRun() {
        // prace bezi ve volajicim vlakne, uloha sama nema co delat
    }
}
