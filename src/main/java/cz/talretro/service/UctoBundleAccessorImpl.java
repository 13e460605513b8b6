/*
 * Serves BundleAccessor texts from the MESSAGES part of the WSBundle given at construction; each
 * lookup goes straight to that bundle.
 */
package cz.talretro.service;

import cz.talretro.api.BundleAccessor;
import cz.talretro.config.WSBundle;

/**
 * Pristup ke zpravam jazykoveho balicku {@link WSBundle}.
 */
public class UctoBundleAccessorImpl extends BundleAccessor {

    private final WSBundle bundle;

    public UctoBundleAccessorImpl(WSBundle bundle) {
        this.bundle = bundle;
    }

    @Override
    protected String getBundleText(String key) {
        return bundle.getText(WSBundle.MESSAGES, key);
    }
}
