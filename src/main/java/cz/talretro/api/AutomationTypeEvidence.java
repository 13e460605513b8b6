package cz.talretro.api;

/**
 * Evidence typu automatizaci.
 */
public interface AutomationTypeEvidence {
}
