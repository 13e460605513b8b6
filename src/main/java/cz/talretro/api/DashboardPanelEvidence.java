package cz.talretro.api;

/**
 * Evidence panelu nastenky.
 */
public interface DashboardPanelEvidence {
}
