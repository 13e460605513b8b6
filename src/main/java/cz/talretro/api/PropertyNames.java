package cz.talretro.api;

import java.util.Set;

/**
 * Jmena vlastnosti evidence, ktere uzivatel nevidi.
 *
 * @param evidenceName jmeno evidence
 * @param accessible zda uzivatel smi evidenci cist
 * @param tagName jmeno elementu zaznamu evidence
 * @param names skryte vlastnosti; {@code null}, kdyz zadne nejsou nebo evidence neni pristupna
 */
public record PropertyNames(String evidenceName, boolean accessible, String tagName, Set<String> names) {
}
