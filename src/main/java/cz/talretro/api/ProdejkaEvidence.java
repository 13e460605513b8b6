package cz.talretro.api;

/**
 * Evidence prodejek.
 */
public interface ProdejkaEvidence {
}
