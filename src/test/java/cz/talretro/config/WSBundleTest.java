/*
 * Checks the language bundle's texts. It covers the fallback of another language and legislation
 * to the Czech text with %p parameters, and what each lookup returns for a missing key. It also
 * checks that company titles override bundle texts only when asked, and the month arrays. Groups
 * are addressed by index into WSBundle.GROUPS.
 */
package cz.talretro.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Texty jazykoveho balicku ze souboru lang/*.properties.
 */
class WSBundleTest {

    @Test
    void labelOfAnyLanguageAndLegislationFallsBackToCzechWithParameters() {
        // as TalreTroCompanyFactory.getTextStatic(lang, "labels", key, args)
        assertEquals("labels", WSBundle.GROUPS[4]);
        assertEquals("Obnovení hesla uživatele jan",
                WSBundle.getBundle("en", "SK").getTitle(4, "passwordResetEmail.header", false, "jan"));
    }

    @Test
    void missingTextGivesKeyDefaultTextOrNull() {
        WSBundle bundle = WSBundle.getDefaultBundle();
        // A missing title returns the key itself, getLabelTitle fills each %p in order (3, then
        // 5), and missing settings or translation keys give null.
        assertEquals("zadnyTakovyKlic", bundle.getTitle(1, "zadnyTakovyKlic", false));
        assertEquals("Počet: 3 z 5", bundle.getLabelTitle("zadnyTakovyKlic", "Počet: %p z %p", 3, 5));
        assertNull(bundle.getLangSetting(8, "zadnyBean", "kod", false));
        assertNull(bundle.getTranslationKey(5, "zadnyTakovyKlic", false));
    }

    @Test
    void companyTitlesWinOverBundleTextsOnlyWhenAsked() {
        WSBundle bundle = WSBundle.getBundleTitles("cs", "CZ",
                new WSLangSettingTitles(Collections.singletonMap("actions.add", "Přidat")));
        WSLangSetting ls = bundle.getLangSetting(1, "add");
        assertEquals("Přidat", ls.getTitle());
        // getTitle() prefers the company title, getTitle(false) ignores it and returns the bundle
        // text, which is also what a bundle without company titles returns.
        assertEquals("Nový", ls.getTitle(false));
        assertEquals("actions.add", ls.getTranslationKeyTitl());
        assertNull(ls.getFullTitle());
        assertEquals("Nový", WSBundle.getBundle("cs", "CZ").getTitle(1, "add"));
    }

    @Test
    void monthsInNominative() {
        WSBundle bundle = WSBundle.getDefaultBundle();
        // getMonths is zero-based and lower case; indexes 10 to 12 (exclusive) pick the last two
        // months, capitalised.
        assertEquals("leden", bundle.getMonths()[0]);
        assertArrayEquals(new String[] {"Listopad", "Prosinec"},
                Arrays.copyOfRange(bundle.getMonthsUpperCase(), 10, 12));
    }
}
