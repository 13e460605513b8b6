package cz.talretro.api;

/** A dashboard of a company as its panels are set up for the logged user. */
public class DashboardDescriptor {
}
