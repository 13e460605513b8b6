/*
 * Declares one per-request check, getCanVazby, answering a boolean.
 */
package cz.talretro.api;

/**
 * Evidence dokladu.
 */
public interface DokladEvidence {
    boolean getCanVazby(RequestArgs requestArgs);
}
