package cz.talretro.api;

/** A predefined (named) filter of an evidence, as the logic of the evidence lists it. */
public class WSNamedFilterDescriptor {
}
