package cz.talretro.api.actions;

import cz.talretro.service.WSBusinessException;

/**
 * Jedna pripravena akce nad zaznamem (napr. sparovani nebo odparovani uhrady), kterou volajici
 * sestavi predem a provede az pozdeji, typicky v jedne transakci s dalsimi akcemi.
 */
public interface Action {

    /**
     * Provede akci.
     */
    void go() throws WSBusinessException;
}
