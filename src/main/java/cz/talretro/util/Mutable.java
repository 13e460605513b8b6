package cz.talretro.util;

/**
 * A holder of one value, e.g. to carry a result out of a callback that cannot return one.
 */
public final class Mutable<T> {

    /**
     * null until set; there is no synchronization between threads.
     */
    private T value;

    public Mutable() {
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
