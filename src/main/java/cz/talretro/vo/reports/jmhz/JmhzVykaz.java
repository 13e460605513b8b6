package cz.talretro.vo.reports.jmhz;

import cz.talretro.vo.WSAbstractValueObject;

/**
 * Jeden vykaz jednotneho mesicniho hlaseni zamestnavatele (JMHZ); sestavuje ho pomocnik hlaseni a
 * do XML ho zapisuje plnic.
 */
public class JmhzVykaz extends WSAbstractValueObject {
}
