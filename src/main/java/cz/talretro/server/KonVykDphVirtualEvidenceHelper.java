/*
 * Serves the control statement export. kontrolniHlaseniXml and kontrolniHlaseniPdf take URL-style
 * parameters and resolve the state. getKonVykDphInfo and parseKonVykDphUrlParameters then validate
 * and convert those parameters into a KonVykDphInfo, push period and state into the
 * KonVykDphBLImpl, and read and post-process its rows. The result is rendered as XML through
 * KonVykDphHelper or as a PDF through doGeneratePdf. The remaining methods supply form choices:
 * supported states, kinds with their required fields, challenge answers and the default period
 * type.
 */
package cz.talretro.server;

import cz.talretro.api.DataType;
import cz.talretro.api.DocumentReport;
import cz.talretro.api.Druh;
import cz.talretro.api.FileResult;
import cz.talretro.api.FormData;
import cz.talretro.api.KonVykDphVirtualEvidence;
import cz.talretro.api.ReportParameters;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SimpleValue;
import cz.talretro.config.WSBundle;
import cz.talretro.config.WSDbSettingHelper;
import cz.talretro.net.server.http.error.IllegalParameterFormatException;
import cz.talretro.net.server.http.error.MissingParameterException;
import cz.talretro.net.server.http.error.UnsupportedParameterValueException;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.reports.impl.WSReportImpl;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSLocalizedBL;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.ucto.impl.PriznaniKonVykDphBLImpl;
import cz.talretro.service.vyk.impl.KonVykDphBLImpl;
import cz.talretro.service.vyk.impl.KonVykDphHelper;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.util.WSToXml;
import cz.talretro.util.WSUtils;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.Stat;
import cz.talretro.vo.ucto.PriznaniKonVykDph;
import cz.talretro.vo.vyk.KonVykDph;
import cz.talretro.vo.vyk.KonVykDphInfo;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class KonVykDphVirtualEvidenceHelper extends DruhyEvidenceHelper
    implements KonVykDphVirtualEvidence
  {
  private static final Logger LOG = LoggerFactory.getLogger(KonVykDphEvidenceHelper.class);

  public KonVykDphVirtualEvidenceHelper(final CompanyContextImpl companyContext)
    {
    super(companyContext, 24084);
    }

  /**
   * Validates the raw parameters and converts them. Any bad or missing value is reported through
   * the parameter exception types and names the offending parameter.
   */
  private KonVykDphInfo parseKonVykDphUrlParameters(Stat stat, String obdobi, String druh, Integer dodatecneOproti,
      String vyzvaOdpoved, String cisloJednaciVyzvy, String datumZjisteni, final KonVykDphBLImpl bl)
      throws WSBusinessException
    {
    boolean isCtvrt = false;
    boolean isNasledne = false;
    // Blank or whitespace-only values are treated as absent from here on.
    vyzvaOdpoved = StringUtils.trimToNull(vyzvaOdpoved);
    cisloJednaciVyzvy = StringUtils.trimToNull(cisloJednaciVyzvy);
    datumZjisteni = StringUtils.trimToNull(datumZjisteni);

    Calendar obdobiCal = null;
    String druhKod = "B";
    String vyzvaOdpovedKod = null;
    String cisJednaci = null;
    Calendar datumZjisteniCal = null;
    if (obdobi != null)
      {
      // A "Q" in the period switches to quarterly parsing. Under the pattern yyyy'Q'M, the digit
      // after Q is parsed as a month and then adjusted by WSCalendarUtil.
      isCtvrt = obdobi.contains("Q");
      String[] formats = new String[] { "yyyy'Q'M", "yyyyMM" };
      try
        {
        obdobiCal = WSFormatUtil.parseDate(obdobi, formats);
        if (isCtvrt)
          WSCalendarUtil.adjustMonthToStartOfQuarter(obdobiCal);
        }
      catch (ParseException e)
        {
        throw new IllegalParameterFormatException("obdobi", formats);
        }
      }

    // With no period given, the current date is used and the report is monthly, because isCtvrt
    // stays false.
    obdobiCal = WSUtils.defaultIfNull(obdobiCal, Calendar.getInstance());

    if (isCtvrt)
      {
      obdobiCal = WSCalendarUtil.adjustDateToStartOfQuarter(obdobiCal);
      }

    // Kinds are checked per state. For CZ, kind N or E marks a follow-up filing. For SK, kind D
    // needs dodatecneOproti. Any other state code accepts the kind unchecked.
    if (druh != null)
      {
      if ("CZ".equals(stat.getKod()))
        {
        if ("N".equals(druh) || "E".equals(druh))
          isNasledne = true;

        List<String> kody = Arrays.asList(KonVykDphHelper.DRUHY);
        if (!kody.contains(druh))
          throw new UnsupportedParameterValueException("druh", KonVykDphHelper.DRUHY);
        }
      else if ("SK".equals(stat.getKod()))
        {
        List<String> kody = Arrays.asList(KonVykDphHelper.DRUHY_SK);
        if (!kody.contains(druh))
          throw new UnsupportedParameterValueException("druh", KonVykDphHelper.DRUHY_SK);

        if ("D".equals(druh) && dodatecneOproti == null)
          throw new MissingParameterException("dodatecneOproti");
        }
      druhKod = druh;
      }
    else
      {
      // Without a kind, CZ defaults to B and SK to R. Any other state keeps the initial "B".
      if ("CZ".equals(stat.getKod()))
        druhKod = "B";
      else if ("SK".equals(stat.getKod()))
        druhKod = "R";
      }

    // A challenge answer needs a reference number, but a reference number alone is allowed.
    if (vyzvaOdpoved != null && cisloJednaciVyzvy == null)
      {
      throw new MissingParameterException("cisloJednaciVyzvy");
      }

    if (vyzvaOdpoved != null)
      {
      List<String> kodyVyzva = Arrays.asList(KonVykDphHelper.VYZVY);
      if (!kodyVyzva.contains(vyzvaOdpoved))
        throw new UnsupportedParameterValueException("vyzvaOdpoved", KonVykDphHelper.VYZVY);
      vyzvaOdpovedKod = vyzvaOdpoved;
      }


    if (cisloJednaciVyzvy != null)
      {
      // The reference number must be 8 digits, slash, 2 digits, slash, 4 digits, dash, 5 digits,
      // dash, 6 digits, as shown in the error hint.
      if (!cisloJednaciVyzvy.matches("\\d{8}/\\d{2}/\\d{4}-\\d{5}-\\d{6}"))
        throw new IllegalParameterFormatException("cisloJednaciVyzvy", new String[] { "99999999/99/9999-99999-999999" });
      cisJednaci = cisloJednaciVyzvy;
      }

    // A follow-up filing needs either a challenge reference number or a discovery date.
    if (isNasledne && cisloJednaciVyzvy == null && datumZjisteni == null)
      {
      throw new MissingParameterException("datumZjisteni");
      }

    String[] formats = new String[] { "dd.MM.yyyy", "yyyy-MM-dd" };

    // The discovery date is parsed only for follow-up kinds. For any other kind it is ignored and
    // the reasons date stays null.
    if (isNasledne && datumZjisteni != null)
      {
      try
        {
        datumZjisteniCal = WSFormatUtil.parseDate(datumZjisteni, formats);
        }
      catch (ParseException e)
        {
        throw new IllegalParameterFormatException("datumZjisteni", formats);
        }
      }

    // The info is keyed by the state's VAT code and stamped with the current time as its creation
    // time.
    final KonVykDphInfo info = new KonVykDphInfo(stat.getKodDph());
    info.setVyhotoveno(Calendar.getInstance());
    if (isCtvrt)
      {
      // The zero-based month becomes a quarter number. For example, month index 3 gives 3/3+1 = 2.
      int ctvrt = obdobiCal.get(Calendar.MONTH) / 3 + 1;
      info.setRok(obdobiCal.get(Calendar.YEAR));
      info.setCtvrt(ctvrt);
      }
    else
      {
      info.setRok(obdobiCal.get(Calendar.YEAR));
      info.setMesic(obdobiCal.get(Calendar.MONTH) + 1);
      }
    info.setVyzvaOdp(vyzvaOdpovedKod);
    info.setCisJednaci(cisJednaci);
    info.setDuvody(datumZjisteniCal);
    info.setDruh(druhKod);
    // For an SK supplementary filing, the original return is loaded by primary key through the
    // business object from bl.getVoBL(30063). It is validated against this info before being
    // attached.
    if (dodatecneOproti != null && "SK".equals(stat.getKod())
        && "D".equals(info.getDruh()))
      {
      PriznaniKonVykDphBLImpl priznaniKonVykDphBL = (PriznaniKonVykDphBLImpl) bl.getVoBL(30063);
      PriznaniKonVykDph puvodni = (PriznaniKonVykDph) priznaniKonVykDphBL.findByPk(dodatecneOproti);
      priznaniKonVykDphBL.validateDodatecneOproti(puvodni, info);
      info.setDodatecneOproti(puvodni);
      }

    return info;
    }

  public List<SimpleValue> getStatyKhdph(final RequestContext requestContext)
    {
    final List<String> supportedKod = KonVykDphHelper.STATY_SUPPORTED;
    final List<Stat> supported = new ArrayList<Stat>();
    // tady musím nejprve vyfiltrovat to, co do aplikace vůbec nepatří
    Set<Stat> statyDph = ((UctoProject) getProject(requestContext)).getStatyDph();
    // Keeps only the project's VAT states whose code is in STATY_SUPPORTED, in the iteration order
    // of the project's set. Each is turned into a code/name pair.
    for (Stat stat : statyDph)
      {
      if (supportedKod.contains(stat.getKod()))
        {
        supported.add(stat);
        }
      }
 
    List<SimpleValue> staty = new ArrayList<SimpleValue>();
    for (Stat stat : supported)
      {
      staty.add(new SimpleValue(stat.getKod(), stat.getNazev()));
      }

    return staty;
    }

  /**
   * The default state is the project's legislation state code.
   */
  public String vychoziStat(final RequestContext requestContext)
    {
    return ((UctoProject) getProject(requestContext)).getStatLegislativaKod();
    }

  /**
   * Business exceptions are logged and rethrown. Any other exception is logged and the method
   * returns null. SK output is named kontrolniVykaz and all others kontrolniHlaseni. ulozit is
   * passed to createKonVykDphXml.
   */
  public FileResult kontrolniHlaseniXml(String obdobi, String druh, Integer dodatecneOproti, String vyzvaOdpoved,
      String cisloJednaciVyzvy, String datumZjisteni, String stat, boolean ulozit, RequestContext requestContext)
      throws WSBusinessException
    {
    final KonVykDphBLImpl bl = (KonVykDphBLImpl) getVoBL(requestContext);
    final KonVykDphInfo info = getKonVykDphInfo(obdobi, druh, dodatecneOproti, vyzvaOdpoved, cisloJednaciVyzvy, datumZjisteni, stat, bl);
    KonVykDphHelper helper = new KonVykDphHelper(bl);
    try {
      final Document doc = helper.createKonVykDphXml(info, bl.getStatLegislativa(), ulozit);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      WSToXml.writeXml(doc, baos);
      String itemName = "SK".equals(bl.getStatLegislativa().getKod()) ? "kontrolniVykaz" : "kontrolniHlaseni";
      return getFileResultXml(baos.toByteArray(), bl.getBundle(), itemName, helper.getExportFileSuffix(bl));
      }
    catch (WSBusinessException e)
      {
      LOG.error(e.getMessage(), e);
      throw e;
      }
    catch (Exception e)
      {
      LOG.error(e.getMessage(), e);
      }
      return null;
    }

  /**
   * Runs the CZ validation before rendering. The PDF is built from the rows already placed in info
   * by getKonVykDphInfo and is returned inline. Exceptions are handled as in the XML export.
   */
  public FileResult kontrolniHlaseniPdf(String obdobi, String druh, Integer dodatecneOproti, String vyzvaOdpoved, 
      String cisloJednaciVyzvy, String datumZjisteni, String stat, RequestContext requestContext,
      ReportParameters reportParameters) throws WSBusinessException
    {
    final KonVykDphBLImpl bl = (KonVykDphBLImpl) getVoBL(requestContext);
    final KonVykDphInfo info = getKonVykDphInfo(obdobi, druh, dodatecneOproti, vyzvaOdpoved, cisloJednaciVyzvy, datumZjisteni, stat, bl);
    KonVykDphHelper helper = new KonVykDphHelper(bl);
    try {
      if ("CZ".equals(bl.getStatLegislativa().getKod()))
        helper.validaceCz(bl.getStatLegislativa());
      DocumentReport documentReport = doGeneratePdf(bl, info.getData().iterator(), requestContext,
          reportParameters, null, null, null);
      return getFileResult(documentReport, helper.getExportFileSuffix(bl), DataType.pdf, FileResult.DispositionType.INLINE);
      }
    catch (WSBusinessException e)
      {
      LOG.error(e.getMessage(), e);
      throw e;
      }
    catch (Exception e)
      {
      LOG.error(e.getMessage(), e);
      }
      return null;
    }

  @Override
  protected WSReportDescriptor createReportDescriptor(List<? extends WSValueObject> data,
    final WSReportImpl reportBL, final WSValueObjectBL logika, final ReportParameters reportParameters)
    throws WSBusinessException
    {
    // The legislation state set by getKonVykDphInfo selects the report variant.
    final KonVykDphBLImpl bl = (KonVykDphBLImpl) logika;
    final Stat statLegislativa = bl.getStatLegislativa();
    return super.createReportDescriptor(data, reportBL, logika, reportParameters, statLegislativa.getKod());
        }


  public FormData kontrolniHlaseniFormData(RequestContext requestContext) throws WSBusinessException
    {
    // Maps each state to its allowed kinds. The LinkedHashMap keeps CZ before SK.
    final Map<String, String[]> druhy = new LinkedHashMap<String, String[]>();
    druhy.put("CZ", KonVykDphHelper.DRUHY);
    druhy.put("SK", KonVykDphHelper.DRUHY_SK);
    return getFormData(getVoBL(requestContext), druhy, KonVykDphHelper.STATY_SUPPORTED, requestContext);
    }

  /**
   * Maps each kind code to a localisation key and the fields it requires. N and E require
   * datumZjisteni, and D requires dodatecneOproti. Any unlisted code throws
   * IllegalArgumentException.
   */
  @Override
  protected List<Druh> getDruhy(final WSLocalizedBL bl, final boolean cz1, final String... druhy)
    {
    final List<Druh> druhyL10n = new ArrayList<Druh>();
    for (String druh : druhy)
      {
      final List<String> povinne = new ArrayList<String>();

      final String loKey;
      if (Arrays.asList("B", "R").contains(druh))
        loKey = "konVykDph.radne";
      else if (Arrays.asList("O", "O").contains(druh))
        loKey = "konVykDph.opravne";
      else if ("N".equals(druh))
        {
        loKey = "konVykDph.nasledne";
        povinne.add("datumZjisteni");
        }
      else if ("E".equals(druh))
        {
        loKey = "konVykDph.nasledne.opravne";
        povinne.add("datumZjisteni");
        }
      else if ("D".equals(druh))
        {
        loKey = "konVykDph.dodatecne";
        povinne.add("dodatecneOproti");
        }
      else
        throw new IllegalArgumentException("Neznámý druh " + druh);

      druhyL10n.add(new Druh(druh, bl.getLabelText(loKey), povinne));
      }
    return druhyL10n;
    }
  

  /**
   * The order matters here. State and period are set before rebuildParameters, so readAll reads
   * the requested period and state.
   */
  private KonVykDphInfo getKonVykDphInfo(String obdobi, String druh,
      Integer dodatecneOproti, String vyzvaOdpoved, String cisloJednaciVyzvy,
      String datumZjisteni, String stat, KonVykDphBLImpl bl) throws WSBusinessException
    {
    Stat st = getStatByKod(stat,KonVykDphHelper.STATY_SUPPORTED, bl);
    final KonVykDphInfo info = parseKonVykDphUrlParameters(st, obdobi, druh, dodatecneOproti, vyzvaOdpoved, cisloJednaciVyzvy, datumZjisteni, bl);
    bl.setInfo(info);
    bl.setStatLegislativa(st);
    if (info.getCtvrt() != null)
      {
      bl.setObdobiCtvrtleti(info.getRok(), info.getCtvrt());
      }
    else
      {
      bl.setObdobiMesic(info.getRok(), info.getMesic());
      }
    bl.rebuildParameters();
    // When the info asks for it, the B3 sum is computed with the rebuilt parameters, stored, and
    // the parameters are rebuilt again so that readAll sees it.
    if (info.isSumB3Applied())
    {
    double sumB3 = bl.sumDphCelkemSkB3();
    bl.setSumB3(sumB3);
    bl.rebuildParameters();
    }
    // The raw rows are stored first. They are replaced by the output of zpracujPolozky except when
    // answering a challenge.
    List<KonVykDph> list = bl.readAll();
    info.setData(list);
    // při odpovědi na výzvu se položky dále nezpracovávají
    if (info.getVyzvaOdp() == null)
      {
      final KonVykDphHelper helper = new KonVykDphHelper(bl);
      final List<KonVykDph> konVykDphs = helper.zpracujPolozky(list, bl.getStatLegislativa(), bl.isShowNuloveRadky());
      info.setData(konVykDphs);
      }
    return info;
    }

  /**
   * B is the default kind. It matches the CZ default used in parseKonVykDphUrlParameters.
   */
  public String vychoziDruh()
    {
    return "B";
    }

  /**
   * Lists only the CZ kinds B, E, N and O, in that order, with titles from the default bundle.
   */
  public List<SimpleValue> druhy()
    {
    final List<SimpleValue> druhy = new ArrayList<SimpleValue>();
    druhy.add(new SimpleValue("B", WSBundle.getDefaultBundle().getTitle(2, "konVykDph.radne")));
    druhy.add(new SimpleValue("E", WSBundle.getDefaultBundle().getTitle(2, "konVykDph.nasledne.opravne")));
    druhy.add(new SimpleValue("N", WSBundle.getDefaultBundle().getTitle(2, "konVykDph.nasledne")));
    druhy.add(new SimpleValue("O", WSBundle.getDefaultBundle().getTitle(2, "konVykDph.opravne")));
    return druhy;
    }

  public String vychoziVyzva()
    {
    return "B";
    }

  /**
   * True when CZ is among the project's VAT state codes.
   */
  public boolean isCzSupported(RequestContext requestContext)
    {
    return ((UctoProject) getProject(requestContext)).getStatyDphKody().contains("CZ");
    }

  public List<SimpleValue> vyzvy()
    {
    final List<SimpleValue> vyzvy = new ArrayList<SimpleValue>();
    vyzvy.add(new SimpleValue("B", WSBundle.getDefaultBundle().getTitle(2, "konVykDph.rychlaOdpoved.nema")));
    vyzvy.add(new SimpleValue("P", WSBundle.getDefaultBundle().getTitle(2, "konVykDph.rychlaOdpoved.potvr")));
    return vyzvy;
    }

  /**
   * The setting konVyk.typPlatceMes set to true gives "mesic". Otherwise the result is
   * "ctvrtleti".
   */
  public String vychoziPerioda(RequestContext requestContext)
    {
    final WSDbSettingHelper settingHelper = getProject(requestContext).getDbSettingHelper();
    final boolean typPlatceMes = settingHelper.getValueBoolean("konVyk.typPlatceMes");
    return typPlatceMes ? "mesic" : "ctvrtleti";
    }

  }
