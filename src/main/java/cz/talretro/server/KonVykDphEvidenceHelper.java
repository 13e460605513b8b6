/*
 * Adapts a KonVykDphBLImpl business object to the evidence API. The setters forward period, state
 * and display flags to the business object fetched for each request. getVoBL rebuilds that
 * object's parameters before handing it out, so changes made through the setters reach later
 * reads. listInternal refreshes the data on every call and pages it in memory, and
 * createReportDescriptor passes the legislation state's code on to the report.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.KontrolniHlaseniEvidence;
import cz.talretro.api.ReportParameters;
import cz.talretro.api.RequestContext;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.reports.impl.WSReportImpl;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.vyk.impl.KonVykDphBLImpl;
import cz.talretro.service.vyk.impl.KonVykDphHelper;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.Stat;
import cz.talretro.vo.vyk.KonVykDph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KonVykDphEvidenceHelper extends EvidenceHelper
      implements KontrolniHlaseniEvidence
  {
  private static final Logger LOG = LoggerFactory.getLogger(KonVykDphEvidenceHelper.class);

  public KonVykDphEvidenceHelper(final CompanyContextImpl companyContext, final int formId, final EvidenceType evidenceType,
      final String evidenceName)
    {
    super(companyContext, formId, evidenceType, evidenceName);
    }

  /**
   * Casts the parent's business object without going through the overridden getVoBL, so no
   * parameter rebuild happens here. This relies on the parent supplying a KonVykDphBLImpl for this
   * evidence.
   */
  private KonVykDphBLImpl getHlaseniBL(final RequestContext requestContext)
    {
    return (KonVykDphBLImpl) super.getVoBL(requestContext);
    }

  public void setObdobiCtvrtleti(final Integer rok, final Integer ctvrtleti, final Integer mesic,
      final RequestContext requestContext) throws WSBusinessException
    {
    // Validation runs before anything is set. If a quarter is given it takes precedence, and the
    // month is used only when the quarter is null.
    validateParametryObdobi(requestContext, ctvrtleti, mesic);
    if (ctvrtleti != null)
      getHlaseniBL(requestContext).setObdobiCtvrtleti(rok, ctvrtleti);
    else
      getHlaseniBL(requestContext).setObdobiMesic(rok, mesic);
    }

  public void setStat(String stat, final RequestContext requestContext) throws WSBusinessException
    {
    final KonVykDphBLImpl hlaseniBL = getHlaseniBL(requestContext);
    // A null state falls back to the project's legislation state code. Either code is then
    // resolved against KonVykDphHelper.STATY_SUPPORTED.
    if(stat == null)
      stat = ((UctoProject)hlaseniBL.getProject()).getStatLegislativaKod();
    hlaseniBL.setStatLegislativa(getStatByKod(stat,KonVykDphHelper.STATY_SUPPORTED, hlaseniBL));
    }

  public void setShowNuloveRadky(final Boolean clenKonVykNull, final RequestContext requestContext)
      throws WSBusinessException
    {
    getHlaseniBL(requestContext).setShowNuloveRadky(clenKonVykNull);
    }

  public void setShowPrilisDlouheCisDosSk(final Boolean kodSkTooLong, final RequestContext requestContext) throws WSBusinessException
    {
    getHlaseniBL(requestContext).setShowPrilisDlouheCisDosSk(kodSkTooLong);
    }


  @Override
  public WSValueObjectBL getVoBL(final RequestContext requestContext)
    {
    final KonVykDphBLImpl bl = getHlaseniBL(requestContext);
    // Parameters are rebuilt on every fetch so that period, state and flag setters take effect
    // before the caller lists or reports.
    bl.rebuildParameters();
    return  bl;
    }

  @Override
  protected Iterator<? extends WSValueObject> listInternal(final WSValueObjectBL voBL,
      final String namedFilter, final boolean usePagingEvict, final Long offset, final Long limit)
      throws WSBusinessException
    {
    final KonVykDphBLImpl bl = (KonVykDphBLImpl) voBL;
    // The whole result set is reloaded for each page, and offset and limit are applied to the
    // in-memory list rather than to the query.
    List<KonVykDph> data = bl.refreshData();

    int maxToIndex = data.size();

    final int fromIndex;

    // Clamps the start to the range 0 to size. For example, with 10 rows an offset of 15 gives 10,
    // which produces an empty page.
    if (offset > maxToIndex)
      fromIndex = maxToIndex;
    else if (offset > 0L)
      fromIndex = Math.toIntExact(offset);
    else
      fromIndex = 0;

    final int toIndex;

    // A limit above the row count, or a limit of zero or less, returns everything from fromIndex
    // to the end. Otherwise the end is fromIndex plus limit. For example, with 10 rows, offset 4
    // and limit 3 give rows 4 to 6, while offset 8 and limit 5 give 13, which is clipped to 10
    // below.
    if (limit > maxToIndex)
      toIndex = maxToIndex;
    else if (limit > 0)
      toIndex = Math.toIntExact(fromIndex + limit);
    else
      toIndex = maxToIndex;

    final List<KonVykDph> subList;

    if (fromIndex <= toIndex)
      subList = data.subList(fromIndex, toIndex > maxToIndex ? maxToIndex : toIndex); // fromIndex + limit may exceed the number of elements
    else
      subList = new ArrayList<KonVykDph>();

    return subList.iterator();
    }

  @Override
  protected WSReportDescriptor createReportDescriptor(List<? extends WSValueObject> data,
      final WSReportImpl reportBL, final WSValueObjectBL logika, final ReportParameters reportParameters)
      throws WSBusinessException
    {
    final KonVykDphBLImpl bl = (KonVykDphBLImpl) logika;
    // The state code chosen via setStat or the project default selects the report variant.
    final Stat statLegislativa = bl.getStatLegislativa();
    return super.createReportDescriptor(data, reportBL, logika, reportParameters, statLegislativa.getKod());
    }

  }
