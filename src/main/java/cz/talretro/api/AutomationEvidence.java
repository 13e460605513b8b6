package cz.talretro.api;

/**
 * Evidence automatizaci.
 */
public interface AutomationEvidence {
}
