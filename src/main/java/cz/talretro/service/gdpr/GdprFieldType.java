package cz.talretro.service.gdpr;

import cz.talretro.api.FieldType;

/**
 * Druh osobniho udaje ve vlastnosti evidence, jejiz zpracovani omezuje ucel (GDPR); v popisu
 * vlastnosti se uvadi jmenem konstanty.
 */
public enum GdprFieldType implements FieldType {
    /** Jmeno nebo prijmeni osoby. */
    JMENO,
    /** Postovni adresa osoby. */
    ADRESA,
    /** E-mail osoby. */
    EMAIL,
    /** Telefonni cislo osoby. */
    TELEFON,
    /** Datum narozeni. */
    DATUM_NAROZENI,
    /** Bankovni spojeni osoby. */
    BANKOVNI_UCET
}
