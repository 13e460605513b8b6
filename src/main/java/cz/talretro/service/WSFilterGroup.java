package cz.talretro.service;

import cz.talretro.api.EvidenceFilterGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pojmenovana skupina pripravenych (rychlych) filtru evidence, ze ktere je vybrana nejvys jedna
 * polozka.
 *
 * @param <T> typ polozek skupiny
 */
public class WSFilterGroup<T extends WSFilterObject> implements EvidenceFilterGroup {

    private final String name;
    private final List<T> items;
    private T selectedItem;

    /**
     * @param name jmeno skupiny (klic rychleho filtru v pozadavku)
     * @param items polozky skupiny
     */
    public WSFilterGroup(String name, List<T> items) {
        this.name = name;
        // Copied and wrapped, so later changes to the caller's list never reach the group.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    public String getName() {
        return name;
    }

    /**
     * @return polozka skupiny se jmenem {@code itemName}; {@code null}, kdyz ji skupina nema
     */
    public T getItem(String itemName) {
        for (T item : items) {
            // The first match wins when names repeat. An item with a null name throws
            // NullPointerException.
            if (item.getName().equals(itemName)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Vybere polozku skupiny stejneho jmena jako {@code item}.
     *
     * @param item polozka; {@code null} nebo polozka, kterou skupina nema, vyber zrusi
     */
    public void setSelectedItem(WSFilterObject item) {
        // The group's own item with that name is stored, not the argument, so an item from another
        // group selects the local one.
        selectedItem = item == null ? null : getItem(item.getName());
    }

    /**
     * @return vybrana polozka; {@code null}, kdyz neni vybrana zadna
     */
    public T getSelectedItem() {
        return selectedItem;
    }
}
