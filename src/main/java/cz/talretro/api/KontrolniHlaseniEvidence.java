package cz.talretro.api;

/**
 * Evidence kontrolniho hlaseni DPH: vyber obdobi a statu jako u souhrnneho hlaseni.
 */
public interface KontrolniHlaseniEvidence extends HlaseniEvidence {
}
