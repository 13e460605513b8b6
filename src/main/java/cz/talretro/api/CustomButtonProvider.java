package cz.talretro.api;

/** Source of the user-defined buttons (custom actions) of the evidences of a company. */
public interface CustomButtonProvider {
}
