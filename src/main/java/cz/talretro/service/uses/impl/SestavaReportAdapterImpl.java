package cz.talretro.service.uses.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.impl.WSReportAdapterImpl;
import cz.talretro.service.w.impl.ReportBLImpl;
import cz.talretro.vo.uses.Sestava;
import cz.talretro.vo.w.Report;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tiskove sestavy uzivatelskych sestav: sestava ma vlastni tiskove sestavy ulozene v databazi
 * (formular 1035) s kodem formulare sestav a kodem sestavy.
 */
public class SestavaReportAdapterImpl extends WSReportAdapterImpl {

    private static final Logger LOG = LoggerFactory.getLogger(SestavaReportAdapterImpl.class);

    private final WSValueObjectBL<?> bl;

    public SestavaReportAdapterImpl(WSValueObjectBL<?> bl) {
        super(bl);
        // The BL is kept here as well for the getVoBL and getFormCode calls in getReports.
        this.bl = bl;
    }

    /**
     * @return vlastni tiskove sestavy sestavy; prazdny seznam, kdyz zadne nema nebo je nelze precist
     */
    @SuppressWarnings("unchecked")
    public List<WSReportDescriptor> getReports(Sestava sestava) {
        List<WSReportDescriptor> reports = new ArrayList<>();
        try {
            // Reports are matched by this form's code together with the report's code.
            WSValueObjectBL<Report> reportBL = (WSValueObjectBL<Report>) bl.getVoBL(1035);
            for (Report report : reportBL.readTO(WSFilters.and(WSFilters.eq("formInfoCode", bl.getFormCode()),
                    WSFilters.eq("kod", sestava.getKod())))) {
                reports.add(ReportBLImpl.createReportDescriptor(report));
            }
        } catch (WSDaoException e) {
            // A read failure is logged, not thrown; the caller gets the descriptors read before
            // the failure.
            LOG.error("Tiskove sestavy sestavy {} nelze precist", sestava.getKod(), e);
        }
        return reports;
    }
}
