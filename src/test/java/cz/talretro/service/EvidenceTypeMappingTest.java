/*
 * Checks the mapping between form ids, evidence types and tag names. A few form ids must still
 * resolve to form info whose VO or BL class name has the expected ending. Each evidence type's
 * path, English path and alias paths must lead back to that type. Unknown names and types without
 * a form give 0, null or an exception. The last test uses a dynamic proxy of WSValueObjectBL that
 * answers only getFormInfo, so getEvidenceTypeForVoBL can judge the object by its form alone.
 */
package cz.talretro.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.VirtualEvidenceType;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class EvidenceTypeMappingTest {

    @Test
    void formIdsUsedByTheCodeKeepTheirMeaning() {
        // Only the ending of each class name is compared. A renumbered or reassigned form id in
        // WSFormInfoSettings fails here even if the package changes nothing.
        assertTrue(WSFormInfoSettings.getFormInfo(1005).getVoClassName().endsWith(".nast.UcetniObdobi"));
        assertTrue(WSFormInfoSettings.getFormInfo(24005).getBlClassName().endsWith(".StavyUctuBLImpl"));
        assertTrue(WSFormInfoSettings.getFormInfo(20001).getVoClassName().endsWith(".Stredisko"));
        assertTrue(WSFormInfoSettings.getFormInfo(20005).getVoClassName().endsWith(".Mena"));
        assertTrue(WSFormInfoSettings.getFormInfo(2001).getVoClassName().endsWith(".Ucet"));
        assertTrue(WSFormInfoSettings.getFormInfo(1102).getBlClassName().endsWith(".ActDefiniceBLImpl"));
        assertTrue(WSFormInfoSettings.getFormInfo(30017).getVoClassName().endsWith(".Filtr"));
        assertEquals(30015, EvidenceTypeMapping.getMasterFormIdForEvidenceType(EvidenceType.DOKLAD_K_UHRADE));
        assertEquals(30089, EvidenceTypeMapping.getViewFormIdForEvidenceType(EvidenceType.E_FAKTURA_K_IMPORTU));
    }

    @Test
    void everyPathAliasAndEnglishPathLeadsBackToItsType() {
        // The loop runs over every enum constant. A path or alias that also resolves to another
        // type fails here, and the alias is passed as the assertion message to name the culprit.
        for (EvidenceType type : EvidenceType.values()) {
            assertEquals(type, EvidenceTypeMapping.getEvidenceTypeForTagName(type.getPath()));
            assertEquals(type, EvidenceTypeMapping.getEvidenceTypeForTagName(type.getPathEn()));
            for (String alias : type.getAliasPaths()) {
                assertEquals(type, EvidenceTypeMapping.getEvidenceTypeForTagName(alias), alias);
            }
        }
        // The plural tag name also resolves to the singular type.
        assertEquals(EvidenceType.ZALOHA_K_ODPOCTU, EvidenceTypeMapping.getEvidenceTypeForTagName("zalohy-k-odpoctu"));
        assertEquals("eet-komunikace", EvidenceType.EET_KOMUNIKACE.getPath());
    }

    @Test
    void unknownNamesAndTypesWithoutFormGiveNoForm() {
        // An unknown tag name makes getEvidenceTypeForTagName throw NullPointerException.
        // getMasterFormIdForTagName returns 0 for the same name instead.
        assertThrows(NullPointerException.class, () -> EvidenceTypeMapping.getEvidenceTypeForTagName("neni"));
        assertEquals(0, EvidenceTypeMapping.getMasterFormIdForTagName("neni"));
        assertEquals(0, EvidenceTypeMapping.getViewFormIdForEvidenceType(VirtualEvidenceType.JMHZ));
    }

    @Test
    void evidenceTypeOfBusinessLogicComesFromViewOrMasterForm() {
        // Forms 57131 and 4010 both yield ADR_UDALOST, matching the test name: the type is found
        // through either a view or a master form. Form 30054 maps to no type, and a null BL gives
        // null rather than an exception.
        assertEquals(EvidenceType.ADR_UDALOST, EvidenceTypeMapping.getEvidenceTypeForVoBL(blOfForm(57131)));
        assertEquals(EvidenceType.ADR_UDALOST, EvidenceTypeMapping.getEvidenceTypeForVoBL(blOfForm(4010)));
        assertNull(EvidenceTypeMapping.getEvidenceTypeForVoBL(blOfForm(30054)));
        assertNull(EvidenceTypeMapping.getEvidenceTypeForVoBL(null));
    }

    /**
     * The proxy returns the form info only for getFormInfo and throws
     * UnsupportedOperationException for any other method. If getEvidenceTypeForVoBL starts calling
     * something else, these tests fail loudly.
     */
    private static WSValueObjectBL<?> blOfForm(int formId) {
        WSFormInfo info = WSFormInfoSettings.getFormInfo(formId);
        return (WSValueObjectBL<?>) Proxy.newProxyInstance(WSValueObjectBL.class.getClassLoader(),
                new Class<?>[] {WSValueObjectBL.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getFormInfo")) {
                        return info;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }
}
