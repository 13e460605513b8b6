package cz.talretro.vo;

/**
 * Value objekt, ke kteremu lze ukladat externi identifikatory ({@code ext:...}).
 */
public interface ExtIdsHaving {
}
