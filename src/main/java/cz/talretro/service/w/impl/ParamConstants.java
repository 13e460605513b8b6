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

        private static final Map<String, AbstractParametr> BY_NAME = new LinkedHashMap<>();

        /** Evidence oznacene jako ignorovane se v seznamu evidenci presto nabizeji. */
        public static final AbstractParametr IGNORED_EVIDENCES_ENABLED = logicky("IGNORED_EVIDENCES_ENABLED");

        /** Aktualizace pozadavku skonci chybou, narazi-li na zamceny doklad (jinak jej preskoci). */
        public static final AbstractParametr AKTUALIZACE_POZADAVKU_FAIL_ZAMCENY_DOKLAD =
                logicky("AKTUALIZACE_POZADAVKU_FAIL_ZAMCENY_DOKLAD");

        /** Testovaci rezim doplnku: vlastni endpointy doplnku jsou zapnute. */
        public static final AbstractParametr DOPLNKY_TESTOVACI_REZIM = logicky("DOPLNKY_TESTOVACI_REZIM");

        /** Import ISDOC smi vytvaret faktury vydane. */
        public static final AbstractParametr IMPORT_ISDOC_AS_FAV = logicky("IMPORT_ISDOC_AS_FAV");

        private Parameter() {
        }

        /**
         * @return parametr se jmenem {@code name}; {@code null}, kdyz jej server nezna
         */
        public static AbstractParametr findByName(String name) {
            return BY_NAME.get(name);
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
            super(name, ParametrType.SERVER, PropertyDescriptor.PropertyType.logic, Boolean.FALSE);
        }

        @Override
        public Object parseValue(String hodnota) {
            return Boolean.valueOf(hodnota != null && Boolean.parseBoolean(hodnota.trim()));
        }
    }
}
