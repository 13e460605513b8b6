package cz.talretro.api.parametr;

import cz.talretro.api.PropertyDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Dotaz na hodnoty parametru: kazda polozka nese nazev parametru a nepovinne objekty, pro ktere
 * hodnota plati. Evidence parametru do polozek doplni nalezenou hodnotu a jeji typ.
 */
public class ParameterValueWrapper {

    /**
     * Final and returned as the field itself, so it is never null and callers add their requests
     * straight into it.
     */
    private final List<ParameterValue> paramValueRequests = new ArrayList<>();

    /** Meniteny seznam dotazovanych parametru. */
    public List<ParameterValue> getParamValueRequests() {
        return paramValueRequests;
    }

    /**
     * Jeden dotazovany parametr. Objekty se zadavaji jako u importu (id, {@code code:...}, ...),
     * prazdny objekt se nepouzije.
     */
    public static class ParameterValue {

        /**
         * Every field starts as null. The object fields narrow the lookup, and per the class
         * comment an empty object is not used, so only the ones that are set apply.
         */
        private String paramK;
        private String kodReportu;
        private String stredisko;
        /**
         * Holds one identifier whichever of the three kinds (bank account, cash desk or warehouse)
         * it names.
         */
        private String bsp;
        private String typDokl;
        private String firma;
        private String skupFir;
        private String zakazka;
        /**
         * value and type are the outputs. The lookup fills them into this same object, so the
         * request is read back afterwards; a null value at that point means no value was found.
         */
        private String value;
        private PropertyDescriptor.PropertyType type;

        /** Nazev (kod) parametru. */
        public String getParamK() {
            return paramK;
        }

        public void setParamK(String paramK) {
            this.paramK = paramK;
        }

        /** Kod reportu, pro ktery se hodnota hleda. */
        public String getKodReportu() {
            return kodReportu;
        }

        public void setKodReportu(String kodReportu) {
            this.kodReportu = kodReportu;
        }

        /** Stredisko (id nebo identifikator jako u importu). */
        public String getStredisko() {
            return stredisko;
        }

        public void setStredisko(String stredisko) {
            this.stredisko = stredisko;
        }

        /** Bankovni ucet, pokladna nebo sklad. */
        public String getBsp() {
            return bsp;
        }

        public void setBsp(String bsp) {
            this.bsp = bsp;
        }

        /** Typ dokladu. */
        public String getTypDokl() {
            return typDokl;
        }

        public void setTypDokl(String typDokl) {
            this.typDokl = typDokl;
        }

        /** Firma z adresare. */
        public String getFirma() {
            return firma;
        }

        public void setFirma(String firma) {
            this.firma = firma;
        }

        /** Skupina firem. */
        public String getSkupFir() {
            return skupFir;
        }

        public void setSkupFir(String skupFir) {
            this.skupFir = skupFir;
        }

        /** Zakazka. */
        public String getZakazka() {
            return zakazka;
        }

        public void setZakazka(String zakazka) {
            this.zakazka = zakazka;
        }

        /** Nalezena hodnota parametru, {@code null} bez hodnoty. */
        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /** Typ hodnoty parametru. */
        public PropertyDescriptor.PropertyType getType() {
            return type;
        }

        public void setType(PropertyDescriptor.PropertyType type) {
            this.type = type;
        }
    }
}
