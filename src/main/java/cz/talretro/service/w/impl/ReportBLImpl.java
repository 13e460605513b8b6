package cz.talretro.service.w.impl;

import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.w.Report;

/**
 * Business logika tiskovych sestav ulozenych v databazi (formular 1035). V URL se takova sestava
 * jmenuje {@code db:<id>} ({@link WSReportDescriptor#DB_PREFIX}).
 */
public class ReportBLImpl extends UctoBLImpl<Report> {

    public ReportBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @param reportId identifikace sestavy {@code db:<id>}
     * @return id zaznamu sestavy
     * @throws WSObjectNotFoundException kdyz identifikace neni {@code db:} s celym cislem
     */
    public static int parseReportId(String reportId, ReportBLImpl reportBL) throws WSObjectNotFoundException {
        if (reportId != null && reportId.startsWith(WSReportDescriptor.DB_PREFIX)) {
            try {
                // Example: "db: 12 " gives 12 after the prefix is cut off and trimmed. "db:abc"
                // falls through to the not-found exception.
                return Integer.parseInt(reportId.substring(WSReportDescriptor.DB_PREFIX.length()).trim());
            } catch (NumberFormatException e) {
                // ohlasi se nize
            }
        }
        // Also thrown for null or a missing prefix. reportBL is used only for the class name in
        // the message and must not be null.
        throw new WSObjectNotFoundException(reportId, reportBL.getVoClassName());
    }

    /**
     * @return popis sestavy ulozene v databazi (s id zaznamu, tedy uzivatelske)
     */
    public static WSReportDescriptor createReportDescriptor(Report report) {
        WSReportDescriptor rd = new WSReportDescriptor(report.getFormInfoCode(), report.getKod(), report.getNazev());
        rd.setDescription(report.getPopis());
        // Setting the record id marks the descriptor as a database report.
        rd.setIdReportu(report.getId());
        return rd;
    }
}
