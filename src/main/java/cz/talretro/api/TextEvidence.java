package cz.talretro.api;

/**
 * Evidence textu.
 */
public interface TextEvidence {
}
