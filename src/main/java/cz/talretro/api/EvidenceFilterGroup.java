package cz.talretro.api;

/** A group of quick filters of an evidence, of which the user picks one item. */
public interface EvidenceFilterGroup {
}
