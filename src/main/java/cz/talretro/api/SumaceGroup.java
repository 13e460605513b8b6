package cz.talretro.api;

/** One group of the sums of an evidence (for a grouped sum, one value of the grouping). */
public class SumaceGroup {
}
