package cz.talretro.vo;

/**
 * A code list item (currency, state, ...): identified by its code, shown as its code.
 */
public interface Ciselnik extends WSKodable {
}
