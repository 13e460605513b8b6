package cz.talretro.service.adr.impl;

import cz.talretro.vo.adr.Adresar;

import java.util.ArrayList;
import java.util.List;

/**
 * Address book records prepared for a search in the company registry.
 */
public final class AdresarSearch {

    /**
     * This class only holds Kondenzat and is not instantiated.
     */
    private AdresarSearch() {
    }

    /**
     * One batch of address book records that have a company id (IC), in the order of their ids.
     */
    public static class Kondenzat {

        private final List<Adresar> firmy = new ArrayList<>();

        /**
         * Returns the live list; batches are filled through it.
         */
        public List<Adresar> getFirmy() {
            return firmy;
        }
    }
}
