package cz.talretro.wql.env;

import cz.talretro.service.WSValueObjectBL;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collection;

/**
 * Prostredi, ve kterem se vyhodnocuje filtr WQL: evidence, jejiz vlastnosti filtr jmenuje (jejich
 * typy urcuji, na co se prevedou hodnoty), prihlaseny uzivatel ({@code me()}) a cas
 * ({@code now()}).
 */
public class WqlEnvironment {

    private final WSValueObjectBL<?> voBL;

    private WqlEnvironment(WSValueObjectBL<?> voBL) {
        this.voBL = voBL;
    }

    public static WqlEnvironment from(WSValueObjectBL<?> voBL) {
        return new WqlEnvironment(voBL);
    }

    /**
     * @return id prihlaseneho uzivatele
     */
    public Integer me() {
        return voBL.getProject().getUzivId();
    }

    public Calendar now() {
        return Calendar.getInstance();
    }

    /**
     * Typ vlastnosti value objektu evidence podle jeho getteru (bez getteru podle pole); cesta smi
     * vest pres vazby ({@code firma.kod}).
     *
     * @return null, kdyz vlastnost nema getter ani pole nebo cesta vede pres kolekci
     */
    public Class<?> getPropertyType(String path) {
        Class<?> type = voBL.getVoClass();
        // Each dot-separated part is one step, so "firma.kod" resolves firma and then kod. Split
        // drops trailing empty parts, so "firma." resolves like "firma", while ".kod" and "" give
        // null through the empty-part check.
        for (String property : path.split("\\.")) {
            // The check runs before each step, so a path that ends at a collection still returns
            // the collection type; only stepping through one gives null.
            if (type == null || Collection.class.isAssignableFrom(type)) {
                return null;
            }
            type = getterType(type, property);
        }
        return type;
    }

    private static Class<?> getterType(Class<?> type, String property) {
        if (property.isEmpty()) {
            return null;
        }
        // "kod" becomes "getKod" and then "isKod".
        String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (String prefix : new String[] { "get", "is" }) {
            try {
                // getMethod sees only public methods, including inherited ones.
                Method getter = type.getMethod(prefix + suffix);
                return getter.getReturnType();
            } catch (NoSuchMethodException e) {
                // zkusi se dalsi predpona
            }
        }
        // getDeclaredField sees only the class's own fields, so the walk goes up through the
        // superclasses.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(property).getType();
            } catch (NoSuchFieldException e) {
                // mapovana vlastnost bez getteru muze byt v predkovi
            }
        }
        return null;
    }
}
