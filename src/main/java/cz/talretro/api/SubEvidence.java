package cz.talretro.api;

import cz.talretro.vo.WSIdable;

/**
 * Evidence, ktera je relaci (podrizenou evidenci) zaznamu jine evidence.
 */
public interface SubEvidence {

    /**
     * @return nadrizeny zaznam, nebo {@code null}, kdyz evidence zadny nema
     */
    WSIdable getParent();

    /**
     * Says whether a parent record is present. A parent may be absent even when isParentRequired()
     * is true.
     */
    boolean hasParent();

    /**
     * @return {@code true}, pokud evidence bez nadrizeneho zaznamu nedava smysl
     */
    boolean isParentRequired();

    /**
     * @return druh evidence nadrizeneho zaznamu
     */
    EvidenceType getParentEvidenceType();

    /**
     * Pokud vrati {@code false}, relace se pri vypisu vsech relaci ("all") zapise jen tehdy, kdyz
     * je vyzadana svym nazvem.
     */
    default boolean isIncludedInAllRelations() {
        // By default the relation is part of every "all" listing. Override this to leave it out.
        return true;
    }
}
