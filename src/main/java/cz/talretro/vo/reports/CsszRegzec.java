package cz.talretro.vo.reports;

import cz.talretro.vo.WSAbstractValueObject;

/**
 * Data jedne osoby do hlaseni zamestnavatele CSSZ o nastupu a skonceni zamestnani (REGZEC); plni je
 * pomocnik hlaseni a zapisuje plnic XML.
 */
public class CsszRegzec extends WSAbstractValueObject {
}
