package cz.talretro.service.w.impl;

import cz.talretro.api.PropertyDescriptor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parametry firmy, ktere server zna.
 */
public final class ParamConstants {

    private ParamConstants() {
    }

    /**
     * Znamy parametr firmy; jmeno parametru je jmeno konstanty.
     */
    public static final class Parameter {

        /**
         * Must be declared before the constants. Static fields initialise in textual order and the
         * factory methods put into this map, so a later declaration would still be null.
         */
        private static final Map<String, AbstractParametr> BY_NAME = new LinkedHashMap<>();

        /** Evidence oznacene jako ignorovane se v seznamu evidenci presto nabizeji. */
        public static final AbstractParametr IGNORED_EVIDENCES_ENABLED = logicky("IGNORED_EVIDENCES_ENABLED");

        /** Aktualizace pozadavku skonci chybou, narazi-li na zamceny doklad (jinak jej preskoci). */
        public static final AbstractParametr AKTUALIZACE_POZADAVKU_FAIL_ZAMCENY_DOKLAD =
                logicky("AKTUALIZACE_POZADAVKU_FAIL_ZAMCENY_DOKLAD");

        /** Testovaci rezim doplnku: vlastni endpointy doplnku jsou zapnute. */
        public static final AbstractParametr DOPLNKY_TESTOVACI_REZIM = logicky("DOPLNKY_TESTOVACI_REZIM");

        /** Zakladni adresa, na kterou se v testovacim rezimu doplnku prepisuji adresy doplnku. */
        public static final AbstractParametr DOPLNKY_TESTOVACI_URL = textovy("DOPLNKY_TESTOVACI_URL");

        /** Adresa obchodu doplnku, ze ktereho se doplnky aktivuji. */
        public static final AbstractParametr DOPLNKY_OBCHOD_URL = textovy("DOPLNKY_OBCHOD_URL");

        /** Id doplnku Dativery (napojeni bankovnich uctu) v obchodu doplnku; prazdne = vypnuto. */
        public static final AbstractParametr DATIVERY_DOPLNEK_ID = textovy("DATIVERY_DOPLNEK_ID");

        /** Adresa rejstriku firem, ze ktereho se aktualizuji firmy adresare. */
        public static final AbstractParametr ADRESAR_REGISTR_URL = textovy("ADRESAR_REGISTR_URL");

        /** Adresa brany EET, na kterou se odesilaji trzby dokladu. */
        public static final AbstractParametr EET_URL = textovy("EET_URL");

        /** Import ISDOC smi vytvaret faktury vydane. */
        public static final AbstractParametr IMPORT_ISDOC_AS_FAV = logicky("IMPORT_ISDOC_AS_FAV");

        private Parameter() {
        }

        /**
         * @return parametr se jmenem {@code name}; {@code null}, kdyz jej server nezna
         */
        public static AbstractParametr findByName(String name) {
            // Lookup is by exact, case-sensitive name, so the string passed to the factory must
            // equal the constant name.
            return BY_NAME.get(name);
        }

        /**
         * A repeated name replaces the earlier map entry. The map iterates in declaration order.
         */
        private static AbstractParametr textovy(String name) {
            AbstractParametr parametr = new TextovyParametr(name);
            BY_NAME.put(name, parametr);
            return parametr;
        }

        private static AbstractParametr logicky(String name) {
            AbstractParametr parametr = new LogickyParametr(name);
            BY_NAME.put(name, parametr);
            return parametr;
        }
    }

    /**
     * Parametr chovani serveru s logickou hodnotou; bez ulozene hodnoty je vypnuty.
     */
    private static final class LogickyParametr extends AbstractParametr {

        LogickyParametr(String name) {
            // FALSE is the value used when nothing is stored.
            super(name, ParametrType.SERVER, PropertyDescriptor.PropertyType.logic, Boolean.FALSE);
        }

        @Override
        public Object parseValue(String hodnota) {
            // Only a trimmed, case-insensitive "true" counts: " TRUE " gives true, while "1",
            // "ano" or null give false.
            return Boolean.valueOf(hodnota != null && Boolean.parseBoolean(hodnota.trim()));
        }
    }

    /**
     * Parametr chovani serveru s textovou hodnotou; bez ulozene hodnoty {@code null}.
     */
    private static final class TextovyParametr extends AbstractParametr {

        TextovyParametr(String name) {
            super(name, ParametrType.SERVER, PropertyDescriptor.PropertyType.string, null);
        }

        @Override
        public Object parseValue(String hodnota) {
            // A blank value gives null, anything else is trimmed: "  x " gives "x".
            return hodnota == null || hodnota.trim().isEmpty() ? null : hodnota.trim();
        }
    }
}
