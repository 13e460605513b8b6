/*
 * Reads and writes a report's configuration and localization attachments as strings in the firm's
 * database settings. Each call makes a new WSDbSettingHelper for the project of the business logic
 * and addresses the value by a key built from the report descriptor and the attachment's file
 * name. Saving turns the bytes into a string as UTF-8 before storing, and reading returns the
 * stored string unchanged.
 */
package cz.talretro.service.impl;

import cz.talretro.config.WSDbSettingHelper;
import cz.talretro.reports.impl.CfgReportAttachment;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.service.WSValueObjectBL;

import java.nio.charset.StandardCharsets;

/**
 * Sestavy evidence ucetni firmy: k texty sestavy pridava jeji prilohy s nastavenim (konfigurace,
 * preklady, metadata), ktere firma uklada ve svych nastavenich pod klicem
 * {@code report/<sestava>/<soubor prilohy>}.
 */
public class UctoReportAdapterImpl extends WSReportAdapterImpl {

    /**
     * The superclass keeps its business logic in a private field, so this class holds its own
     * reference to reach the project.
     */
    private final WSValueObjectBL<?> bl;

    public UctoReportAdapterImpl(WSValueObjectBL<?> bl) {
        super(bl);
        this.bl = bl;
    }

    public String readConfig(WSReportDescriptor rd) {
        return getPrilohaContentAsString(rd, CfgReportAttachment.CONFIGURATION);
    }

    public String readLocalization(WSReportDescriptor rd) {
        return getPrilohaContentAsString(rd, CfgReportAttachment.LOCALIZATION);
    }

    public void saveConfig(WSReportDescriptor rd, byte[] data) {
        savePriloha(rd, CfgReportAttachment.CONFIGURATION, data);
    }

    public void saveLocalizations(WSReportDescriptor rd, byte[] data) {
        savePriloha(rd, CfgReportAttachment.LOCALIZATION, data);
    }

    /**
     * @return obsah prilohy sestavy; {@code null}, kdyz ji sestava nema
     */
    public String getPrilohaContentAsString(WSReportDescriptor rd, CfgReportAttachment priloha) {
        return new WSDbSettingHelper(bl.getProject()).getValueString(key(rd, priloha));
    }

    private void savePriloha(WSReportDescriptor rd, CfgReportAttachment priloha, byte[] data) {
        // Bytes that are not valid UTF-8 are replaced by the replacement character when decoded,
        // so the stored text can differ from the bytes given.
        new WSDbSettingHelper(bl.getProject()).setValueString(key(rd, priloha), new String(data, StandardCharsets.UTF_8));
    }

    private static String key(WSReportDescriptor rd, CfgReportAttachment priloha) {
        // User reports are keyed by their URL id and built-in ones by their normalized auto-print
        // name, so the two kinds of report keep separate settings even for the same attachment.
        String name = rd.isUzivatelsky() ? rd.getReportIdForURL() : rd.getNameForAutoTiskNormalized();
        return "report/" + name + "/" + priloha.getFileName();
    }
}
