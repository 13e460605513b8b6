/*
 * Prints the records of one form as a PDF or as an XLS/XLSX sheet. The report descriptors come
 * from WSReportHelper; visible properties, captions and related collections come from the business
 * logic in dataBL. Callers set dataBL, the language, the data and usually initTitle before
 * exporting. exportToPdf lays out text with the inner PdfKreslic writer and can owner-protect the
 * result. attachIsdocIfNeeded then reopens that PDF to embed ISDOC files, relying on the password
 * remembered by the last exportToPdf.
 */
package cz.talretro.reports.impl;

import cz.talretro.WSProject;
import cz.talretro.api.DocumentReport;
import cz.talretro.config.WSBundle;
import cz.talretro.config.WSLangSetting;
import cz.talretro.reports.Exportable;
import cz.talretro.reports.PdfSigner;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.impl.WSReportAdapterImpl;
import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;
import cz.talretro.vo.WSRelation;
import cz.talretro.vo.WSValueObject;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.hibernate.MappingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Tisk zaznamu jedne evidence podle sestavy: najde sestavy formulare a jeho vychozi sestavu a
 * vytvori z dat PDF (titulek, parametry, pro kazdy zaznam oddil s nazvy a hodnotami viditelnych
 * vlastnosti, u sumovane sestavy soucty) nebo tabulku XLS/XLSX. Texty jsou v jazyce sestavy.
 */
public class WSReportImpl implements Exportable {

    private static final Logger LOG = LoggerFactory.getLogger(WSReportImpl.class);

    /** Adresar souboru sestav (metadata, navrhy) na classpath. */
    private static final String REPORTS_RESOURCE_DIR = "reports/";

    /** Pisma s ceskymi znaky; kdyz zadne neni, tiskne se Helvetica bez diakritiky. */
    private static final String[][] PISMA = {
            {"/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf", "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"},
            {"/usr/share/fonts/dejavu/DejaVuSans.ttf", "/usr/share/fonts/dejavu/DejaVuSans-Bold.ttf"},
            {"C:/Windows/Fonts/arial.ttf", "C:/Windows/Fonts/arialbd.ttf"}};

    /**
     * Position of the properties group in WSBundle.GROUPS, which nazevVlastnosti uses to look up
     * property captions; it is -1 if the group is absent.
     */
    private static final int PROPERTIES = Arrays.asList(WSBundle.GROUPS).indexOf("properties");

    private WSValueObjectBL<?> dataBL;
    private String localeCode;
    /**
     * Starts empty, so an export before setData prints no records.
     */
    private List<WSValueObject> data = new ArrayList<>();
    private WSReportDescriptor reportDescriptor;
    private String title;
    /**
     * Insertion order is kept, so parameters print under the title in the order they were added.
     */
    private final Map<String, Object> parameters = new LinkedHashMap<>();
    /** Heslo vlastnika naposledy vytvoreneho PDF; bez nej nelze chranene PDF doplnit. */
    private String hesloPdf;

    /**
     * @param dataBL business logika tistenych zaznamu
     */
    public void setDataBL(WSValueObjectBL<?> dataBL) {
        this.dataBL = dataBL;
    }

    /**
     * @param localeCode jazyk tisku ({@code cs}, {@code en}, ...)
     */
    public void setLocaleCode(String localeCode) {
        this.localeCode = localeCode;
    }

    public String getLocaleCode() {
        return localeCode;
    }

    @Override
    public void setData(List<? extends WSValueObject> data) {
        // Copies the references into a new list, so later changes to the caller's list are not
        // seen; a null list throws NullPointerException.
        this.data = new ArrayList<>(data);
    }

    public List<WSValueObject> getData() {
        return data;
    }

    /**
     * @return parametry tisku (napr. obdobi), ktere PDF vypise pod titulkem; lze je doplnit
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }

    @Override
    public WSReportDescriptor getReportDescriptor() {
        return reportDescriptor;
    }

    /**
     * Nastavi sestavu, podle ktere se tiskne, a titulek dokumentu podle adapteru sestavy.
     *
     * @param reportDescriptor sestava
     * @param adapter adapter s nastavenou sestavou
     */
    public void initTitle(WSReportDescriptor reportDescriptor, WSReportAdapterImpl adapter) {
        this.reportDescriptor = reportDescriptor;
        // resolveTitle reuses this cached title only for this same descriptor instance, compared
        // by reference.
        this.title = adapter.getReportTitle();
    }

    public List<WSReportDescriptor> getReportsForForm(WSFormInfo formInfo, WSProject project) {
        return getReportsForForm(formInfo, project, null);
    }

    /**
     * @param formInfo formular
     * @param project projekt uzivatele
     * @param staty kody statu legislativy; {@code null} = sestavy vsech statu
     * @return sestavy formulare, ktere plati pro nektery z danych statu
     */
    public List<WSReportDescriptor> getReportsForForm(WSFormInfo formInfo, WSProject project, Set<String> staty) {
        List<WSReportDescriptor> result = new ArrayList<>();
        for (WSReportDescriptor rd : WSReportHelper.getBuiltInReports(formInfo)) {
            // A report is kept if it applies to at least one given state; an empty set keeps
            // nothing, while null keeps all.
            if (staty == null || staty.stream().anyMatch(rd::isProStat)) {
                result.add(rd);
            }
        }
        return result;
    }

    public WSReportDescriptor getDefaultReportForForm(WSFormInfo formInfo, WSProject project) {
        return getDefaultReportForForm(formInfo, project, null);
    }

    /**
     * @param stat kod statu legislativy; {@code null} = jakykoli
     * @return vychozi sestava formulare pro dany stat; {@code null}, kdyz zadna neni
     */
    public WSReportDescriptor getDefaultReportForForm(WSFormInfo formInfo, WSProject project, String stat) {
        // Built-in reports carry the all-states code, so this returns detail for any form with a
        // value object class and null otherwise.
        for (WSReportDescriptor rd : WSReportHelper.getBuiltInReports(formInfo)) {
            if (rd.isDefault() && rd.isProStat(stat)) {
                return rd;
            }
        }
        return null;
    }

    /**
     * @param project projekt uzivatele
     * @param key klic souboru sestavy (napr. {@link WSReportDescriptor#getKeyForMetadata()})
     * @return obsah souboru sestavy; {@code null}, kdyz takovy soubor neni
     */
    public InputStream getReport(WSProject project, String key) {
        // The key is resolved under the reports/ classpath directory, so <form>/detail.json is
        // read as reports/<form>/detail.json; a missing resource gives null.
        return WSReportImpl.class.getClassLoader().getResourceAsStream(REPORTS_RESOURCE_DIR + key);
    }

    @Override
    public DocumentReport getDocumentReport() throws WSBusinessException {
        return exportToPdf(reportDescriptor);
    }

    public DocumentReport exportToPdf(WSReportDescriptor rd) throws WSBusinessException {
        return exportToPdf(rd, parameters);
    }

    /**
     * @param rd sestava
     * @param params parametry vypsane pod titulkem (klic = popisek)
     * @return PDF s titulkem sestavy
     * @throws WSBusinessException kdyz PDF nelze vytvorit
     */
    public DocumentReport exportToPdf(WSReportDescriptor rd, Map<String, Object> params) throws WSBusinessException {
        String nadpis = resolveTitle(rd);
        LOG.debug("exportToPdf(rd={}, zaznamu={})", rd, data.size());
        String[] vlastnosti = getVlastnosti();
        // try-with-resources closes the document after saving and after any error.
        try (PDDocument doc = new PDDocument()) {
            PdfKreslic k = new PdfKreslic(doc);
            // The inner finally closes the open content stream before saving; close also adds a
            // blank page when nothing was drawn, so the saved PDF has at least one page.
            try {
                k.radek(nadpis, true, 14);
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    // Parameter keys double as label keys: a key without a translation is printed
                    // as is, followed by the formatted value.
                    k.radek(bundle().getLabelTitle(param.getKey(), param.getKey()) + ": " + text(param.getValue()), false, 10);
                }
                for (WSValueObject vo : data) {
                    // Each record gets a small gap, its code or id in bold, one line per visible
                    // property, then one line per item of its related collections.
                    k.mezera();
                    k.radek(jmenoZaznamu(vo), true, 11);
                    for (String vlastnost : vlastnosti) {
                        k.radek(nazevVlastnosti(vlastnost) + ": " + text(hodnota(vo, vlastnost)), false, 10);
                    }
                    for (String polozka : polozky(vo)) {
                        k.radek(polozka, false, 10);
                    }
                }
                if (rd.isSumovana()) {
                    k.mezera();
                    k.radek(bundle().getLabelTitle("celkem", "Celkem"), true, 11);
                    // Sums appear in the order that soucty yields them, and only properties with
                    // at least one numeric value appear.
                    for (Map.Entry<String, BigDecimal> soucet : soucty(rd, vlastnosti).entrySet()) {
                        k.radek(nazevVlastnosti(soucet.getKey()) + ": " + text(soucet.getValue()), false, 10);
                    }
                }
            } finally {
                k.close();
            }
            // Stored before protection so a later attachIsdocIfNeeded can reopen the encrypted
            // PDF; a descriptor without a master password stores null, and the PDF stays
            // unencrypted.
            hesloPdf = rd.getMasterPassword();
            chranit(doc);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return new DocumentReport(nadpis, out.toByteArray());
        } catch (IOException e) {
            // Errors from fonts, drawing or saving become a business exception that names the
            // report code.
            throw new WSBusinessException("PDF sestavy " + rd.getReportCode() + " nelze vytvořit.", e);
        }
    }

    /**
     * @param rd sestava
     * @param isXlsx {@code true} = XLSX, jinak XLS
     * @return tabulka: titulek, radek nazvu vlastnosti, radek za kazdy zaznam, u sumovane sestavy soucty
     * @throws WSBusinessException kdyz tabulku nelze vytvorit
     */
    public DocumentReport exportToXls(WSReportDescriptor rd, boolean isXlsx) throws WSBusinessException {
        String nadpis = resolveTitle(rd);
        String[] vlastnosti = getVlastnosti();
        try (Workbook wb = isXlsx ? new XSSFWorkbook() : new HSSFWorkbook()) {
            // createSafeSheetName replaces characters not allowed in sheet names and shortens long
            // titles to the 31-character limit.
            Sheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(nadpis));
            CellStyle tucne = wb.createCellStyle();
            Font font = wb.createFont();
            font.setBold(true);
            tucne.setFont(font);
            CellStyle datum = wb.createCellStyle();
            // Shared date style, day.month.year, which zapisBunku applies to Date and LocalDate
            // cells.
            datum.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("d.m.yyyy"));

            // Row counter: row 0 holds the title, row 1 the captions, then one row per record,
            // with sums directly below; three records fill rows 2 to 4 and put the sums on row 5.
            int r = 0;
            Cell titulek = sheet.createRow(r++).createCell(0);
            titulek.setCellValue(nadpis);
            titulek.setCellStyle(tucne);
            Row hlavicka = sheet.createRow(r++);
            for (int i = 0; i < vlastnosti.length; i++) {
                Cell c = hlavicka.createCell(i);
                c.setCellValue(nazevVlastnosti(vlastnosti[i]));
                c.setCellStyle(tucne);
                // Width is counted in 1/256 of a character, so each column is about 20 characters
                // wide.
                sheet.setColumnWidth(i, 20 * 256);
            }
            for (WSValueObject vo : data) {
                Row row = sheet.createRow(r++);
                for (int i = 0; i < vlastnosti.length; i++) {
                    zapisBunku(row.createCell(i), hodnota(vo, vlastnosti[i]), datum);
                }
            }
            if (rd.isSumovana()) {
                Map<String, BigDecimal> soucty = soucty(rd, vlastnosti);
                Row row = sheet.createRow(r);
                Cell popisek = row.createCell(0);
                popisek.setCellValue(bundle().getLabelTitle("celkem", "Celkem"));
                popisek.setCellStyle(tucne);
                for (int i = 0; i < vlastnosti.length; i++) {
                    // Each sum goes under its property's column; columns without a numeric sum
                    // stay empty.
                    BigDecimal soucet = soucty.get(vlastnosti[i]);
                    if (soucet != null) {
                        row.createCell(i).setCellValue(soucet.doubleValue());
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            return new DocumentReport(nadpis, out.toByteArray());
        } catch (IOException e) {
            throw new WSBusinessException("Tabulku sestavy " + rd.getReportCode() + " nelze vytvořit.", e);
        }
    }

    @Override
    public DocumentReport attachIsdocIfNeeded(DocumentReport report, IsdocGenerator generator, PdfSigner signer)
            throws WSBusinessException {
        // The linked map keeps attachments in record order. File names come from record codes,
        // with path, wildcard, quote and whitespace characters turned into underscores: code FV
        // 12/3 becomes FV_12_3.isdoc. Two records with the same name keep only the later ISDOC.
        Map<String, byte[]> isdocs = new LinkedHashMap<>();
        for (WSValueObject vo : data) {
            byte[] isdoc = generator.generate(dataBL, vo, signer);
            if (isdoc != null) {
                isdocs.put(jmenoZaznamu(vo).replaceAll("[\\\\/:*?\"<>|\\s]", "_") + ".isdoc", isdoc);
            }
        }
        // Without any ISDOC, the original report is returned as is, and the PDF is neither
        // reopened nor saved again.
        if (isdocs.isEmpty()) {
            return report;
        }
        // An owner-protected PDF opens only with the password kept by the last exportToPdf on this
        // instance, so the report must come from that call.
        try (PDDocument doc = hesloPdf != null ? Loader.loadPDF(report.getData(), hesloPdf) : Loader.loadPDF(report.getData())) {
            Map<String, PDComplexFileSpecification> soubory = new LinkedHashMap<>();
            for (Map.Entry<String, byte[]> isdoc : isdocs.entrySet()) {
                PDEmbeddedFile ef = new PDEmbeddedFile(doc, new ByteArrayInputStream(isdoc.getValue()));
                ef.setSubtype("application/xml");
                ef.setSize(isdoc.getValue().length);
                ef.setCreationDate(Calendar.getInstance());
                PDComplexFileSpecification fs = new PDComplexFileSpecification();
                fs.setFile(isdoc.getKey());
                fs.setFileUnicode(isdoc.getKey());
                fs.setEmbeddedFile(ef);
                fs.setEmbeddedFileUnicode(ef);
                soubory.put(isdoc.getKey(), fs);
            }
            // All ISDOC files go into one flat name tree, which becomes the embedded-files tree of
            // the document catalog.
            PDEmbeddedFilesNameTreeNode strom = new PDEmbeddedFilesNameTreeNode();
            strom.setNames(soubory);
            PDDocumentNameDictionary jmena = new PDDocumentNameDictionary(doc.getDocumentCatalog());
            jmena.setEmbeddedFiles(strom);
            doc.getDocumentCatalog().setNames(jmena);
            // A document opened with the owner password is still encrypted; its security is
            // removed for saving, and the same permissions are then applied again with the
            // remembered password.
            if (doc.isEncrypted()) {
                doc.setAllSecurityToBeRemoved(true);
                chranit(doc);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return new DocumentReport(report.getTitle(), out.toByteArray());
        } catch (IOException e) {
            throw new WSBusinessException("ISDOC nelze vložit do PDF.", e);
        }
    }

    /**
     * Je-li zadano heslo vlastnika, zakaze uzivatelum PDF menit (otevrit jej lze bez hesla).
     */
    private void chranit(PDDocument doc) throws IOException {
        // A null or empty password leaves the document unencrypted. The user password is empty, so
        // anyone can open the PDF, but changing content, annotations or page assembly needs the
        // owner password; the key is 128 bits long.
        if (hesloPdf != null && !hesloPdf.isEmpty()) {
            AccessPermission ap = new AccessPermission();
            ap.setCanModify(false);
            ap.setCanModifyAnnotations(false);
            ap.setCanAssembleDocument(false);
            StandardProtectionPolicy policy = new StandardProtectionPolicy(hesloPdf, "", ap);
            policy.setEncryptionKeyLength(128);
            doc.protect(policy);
        }
    }

    private String resolveTitle(WSReportDescriptor rd) {
        // Only the descriptor passed to initTitle reuses the cached title; any other descriptor
        // gets its title from a fresh adapter set to that descriptor and the current bundle.
        if (title != null && rd == reportDescriptor) {
            return title;
        }
        WSReportAdapterImpl adapter = dataBL != null ? dataBL.createReportAdapter() : new WSReportAdapterImpl(null);
        adapter.setReportDescriptor(rd);
        adapter.setBundle(bundle());
        return adapter.getReportTitle();
    }

    private WSBundle bundle() {
        // The bundle depends on the print language and, when business logic is set, on its
        // legislation country, so captions can differ by state.
        return WSBundle.getBundle(localeCode, dataBL != null ? dataBL.getCurrentLegislationCountryCode() : null);
    }

    private Locale locale() {
        // Falls back to the bundle's default language when no code is set.
        return new Locale(localeCode != null && !localeCode.isEmpty() ? localeCode : WSBundle.DEFAULT_LANG);
    }

    private String[] getVlastnosti() {
        String[] vlastnosti;
        try {
            // Without business logic, or when it returns null, the array is empty and records
            // print only their name line.
            vlastnosti = dataBL != null ? dataBL.getVisibleProperties() : null;
        } catch (MappingException e) {
            // spoctene radky sestavy (napr. priznani DPH) nejsou entity: jejich citelne vlastnosti
            vlastnosti = data.isEmpty() ? null : vlastnostiTridy(data.get(0).getClass());
        }
        return vlastnosti != null ? vlastnosti : new String[0];
    }

    private static String[] vlastnostiTridy(Class<?> trida) {
        try {
            // With WSAbstractValueObject as the stop class, only properties declared below it are
            // listed, and properties without a getter are dropped.
            return Arrays.stream(Introspector.getBeanInfo(trida, WSAbstractValueObject.class).getPropertyDescriptors())
                    .filter(pd -> pd.getReadMethod() != null)
                    .map(PropertyDescriptor::getName)
                    .toArray(String[]::new);
        } catch (IntrospectionException e) {
            throw new IllegalStateException(trida.getName(), e);
        }
    }

    private String nazevVlastnosti(String vlastnost) {
        // Caption lookup order: the language bundle entry for this bean and property, then the
        // business logic's title, then the raw property name.
        WSLangSetting ls = bundle().getLangSetting(PROPERTIES, dataBL.getBeanResourceKey(), vlastnost, false);
        if (ls != null) {
            return ls.getTitle();
        }
        String nazev = dataBL.getPropertyTitle(vlastnost);
        return nazev != null ? nazev : vlastnost;
    }

    /**
     * @return radky kolekci zaznamu (napr. polozek dokladu): hodnoty viditelnych vlastnosti polozky
     */
    private List<String> polozky(WSValueObject vo) {
        List<String> radky = new ArrayList<>();
        try {
            // For each visible relation, the related form's business logic supplies the columns of
            // the item lines; a value that is not a collection prints nothing.
            for (WSRelation relace : dataBL != null ? dataBL.getVisibleRelations() : new WSRelation[0]) {
                WSValueObjectBL<?> bl = dataBL.getVoBL(relace.getFormId());
                Object kolekce = hodnota(vo, relace.getCollectionName());
                for (Object polozka : kolekce instanceof Collection ? (Collection<?>) kolekce : List.of()) {
                    // Each item becomes one line such as "- 2, ks", with empty values left out.
                    StringJoiner radek = new StringJoiner(", ", "- ", "");
                    for (String vlastnost : bl.getVisibleProperties()) {
                        String text = text(hodnota((WSValueObject) polozka, vlastnost));
                        if (!text.isEmpty()) {
                            radek.add(text);
                        }
                    }
                    radky.add(radek.toString());
                }
            }
        } catch (MappingException e) {
            // spoctene radky sestavy nejsou entity a kolekce nemaji
        }
        return radky;
    }

    private static Object hodnota(WSValueObject vo, String vlastnost) {
        // Properties the record lacks read as null, which text prints as empty and zapisBunku
        // leaves as a blank cell.
        return vo.containsProperty(vlastnost) ? vo.getValue(vlastnost) : null;
    }

    private String jmenoZaznamu(WSValueObject vo) {
        String kod = vo instanceof WSKodable ? ((WSKodable) vo).getKod() : null;
        // Records that are not WSKodable, or whose code is null, are named by their id.
        return kod != null ? kod : String.valueOf(vo.getId());
    }

    /**
     * Soucty vlastnosti sestavy ({@link WSReportDescriptor#getSumKod()}, jinak vsech viditelnych)
     * pres vsechny zaznamy; jen vlastnosti (krome id), ktere maji aspon jednu ciselnou hodnotu.
     */
    private Map<String, BigDecimal> soucty(WSReportDescriptor rd, String[] vlastnosti) {
        // A sum code such as " castka , dph " is trimmed and split on commas with optional spaces,
        // giving castka and dph; a null or blank code sums the visible properties.
        String[] scitane = rd.getSumKod() != null && !rd.getSumKod().trim().isEmpty()
                ? rd.getSumKod().trim().split("\\s*,\\s*") : vlastnosti;
        Map<String, BigDecimal> result = new LinkedHashMap<>();
        for (String vlastnost : scitane) {
            for (WSValueObject vo : data) {
                Object h = hodnota(vo, vlastnost);
                // id is never summed and non-numeric values are skipped; merge creates an entry
                // only at the first number, so properties without numbers are absent from the map.
                if (h instanceof Number && !"id".equals(vlastnost)) {
                    // Building from toString keeps a double's printed digits, so 0.1 adds as
                    // exactly 0.1 rather than as its binary approximation.
                    result.merge(vlastnost, new BigDecimal(h.toString()), BigDecimal::add);
                }
            }
        }
        return result;
    }

    private String text(Object h) {
        if (h == null) {
            return "";
        }
        if (h instanceof Calendar) {
            // A Calendar is turned into a Date so both print with the same medium,
            // locale-dependent date format.
            h = ((Calendar) h).getTime();
        }
        if (h instanceof Date) {
            return DateFormat.getDateInstance(DateFormat.MEDIUM, locale()).format((Date) h);
        }
        if (h instanceof LocalDate) {
            return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale()).format((LocalDate) h);
        }
        if (h instanceof Boolean) {
            return (Boolean) h ? bundle().getLabelTitle("ano", "ano") : bundle().getLabelTitle("ne", "ne");
        }
        if (h instanceof Number) {
            NumberFormat nf = NumberFormat.getNumberInstance(locale());
            // At most six fraction digits, grouped by locale; 1234.5 prints as 1 234,5 in cs.
            nf.setMaximumFractionDigits(6);
            return nf.format(h);
        }
        if (h instanceof WSKodable) {
            return String.valueOf(((WSKodable) h).getKod());
        }
        return h.toString();
    }

    private static void zapisBunku(Cell cell, Object h, CellStyle datum) {
        if (h instanceof Calendar) {
            h = ((Calendar) h).getTime();
        }
        // Numbers become numeric cells stored as doubles, dates get the shared date style, and
        // other values become text; null leaves the cell blank.
        if (h instanceof Number) {
            cell.setCellValue(((Number) h).doubleValue());
        } else if (h instanceof Date) {
            cell.setCellValue((Date) h);
            cell.setCellStyle(datum);
        } else if (h instanceof LocalDate) {
            cell.setCellValue((LocalDate) h);
            cell.setCellStyle(datum);
        } else if (h instanceof Boolean) {
            cell.setCellValue((Boolean) h);
        } else if (h instanceof WSKodable) {
            cell.setCellValue(((WSKodable) h).getKod());
        } else if (h != null) {
            cell.setCellValue(h.toString());
        }
    }

    /**
     * Pise radky textu na stranky A4 a pri zaplneni stranky zalozi dalsi; dlouhe radky zalamuje.
     */
    private static final class PdfKreslic {

        /**
         * Margin in points on every side of the A4 page.
         */
        private static final float OKRAJ = 50;

        private final PDDocument doc;
        private final PDFont pismo;
        private final PDFont tucne;
        private final boolean jenAscii;
        private PDPageContentStream cs;
        /**
         * Baseline of the last written line, measured from the page bottom; novaStrana resets it
         * to the top margin.
         */
        private float y;

        PdfKreslic(PDDocument doc) throws IOException {
            this.doc = doc;
            PDFont normal = null;
            PDFont bold = null;
            // The first font pair whose regular file exists wins, and a missing bold file falls
            // back to the regular font. If no pair is found, standard Helvetica is used and text
            // is reduced to ASCII.
            for (String[] soubory : PISMA) {
                if (new File(soubory[0]).isFile()) {
                    normal = PDType0Font.load(doc, new File(soubory[0]));
                    bold = new File(soubory[1]).isFile() ? PDType0Font.load(doc, new File(soubory[1])) : normal;
                    break;
                }
            }
            jenAscii = normal == null;
            pismo = normal != null ? normal : new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            tucne = bold != null ? bold : new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        }

        void radek(String text, boolean bold, float velikost) throws IOException {
            PDFont font = bold ? tucne : pismo;
            float sirka = PDRectangle.A4.getWidth() - 2 * OKRAJ;
            for (String odstavec : upravit(text).split("\n", -1)) {
                for (String cast : zalomit(odstavec, font, velikost, sirka)) {
                    // A new page starts before the first line, and again whenever the next line
                    // would drop below the bottom margin.
                    if (cs == null || y < OKRAJ + velikost) {
                        novaStrana();
                    }
                    // The line pitch is 1.4 times the font size, so 10-point text advances 14
                    // points.
                    y -= velikost * 1.4f;
                    cs.beginText();
                    cs.setFont(font, velikost);
                    cs.newLineAtOffset(OKRAJ, y);
                    cs.showText(cast);
                    cs.endText();
                }
            }
        }

        void mezera() {
            // Lowers the position without a page check; if that pushes it under the margin, the
            // next radek starts a new page.
            y -= 8;
        }

        void close() throws IOException {
            if (cs == null) {
                novaStrana();
            }
            cs.close();
        }

        private void novaStrana() throws IOException {
            if (cs != null) {
                cs.close();
            }
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            cs = new PDPageContentStream(doc, page);
            y = PDRectangle.A4.getHeight() - OKRAJ;
        }

        /** Tabulatory na mezery, bez pisma s diakritikou jen ASCII. */
        private String upravit(String text) {
            String s = text.replace('\t', ' ').replace("\r", "");
            if (!jenAscii) {
                return s;
            }
            // Decomposes accented letters and drops their marks, so č becomes c; every other
            // character outside printable ASCII becomes a question mark, leaving only ASCII and
            // line breaks.
            s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
            StringBuilder sb = new StringBuilder(s.length());
            for (char c : s.toCharArray()) {
                sb.append(c == '\n' || (c >= 32 && c < 127) ? c : '?');
            }
            return sb.toString();
        }

        private static List<String> zalomit(String text, PDFont font, float velikost, float sirka) throws IOException {
            List<String> radky = new ArrayList<>();
            StringBuilder radek = new StringBuilder();
            // A word is appended while the line's width (font units divided by 1000, times the
            // size) stays within the limit; otherwise it starts a new line.
            for (String slovo : text.split(" ")) {
                String zkouska = radek.length() == 0 ? slovo : radek + " " + slovo;
                if (radek.length() > 0 && font.getStringWidth(zkouska) / 1000 * velikost > sirka) {
                    radky.add(radek.toString());
                    radek = new StringBuilder(slovo);
                } else {
                    radek = new StringBuilder(zkouska);
                }
                // A single word wider than the line is cut at the longest prefix that fits,
                // keeping at least one character per piece, and the rest is checked again.
                while (radek.length() > 1 && font.getStringWidth(radek.toString()) / 1000 * velikost > sirka) {
                    int n = radek.length() - 1;
                    while (n > 1 && font.getStringWidth(radek.substring(0, n)) / 1000 * velikost > sirka) {
                        n--;
                    }
                    radky.add(radek.substring(0, n));
                    radek = new StringBuilder(radek.substring(n));
                }
            }
            // The last partial line is always added, so empty text still yields one empty line.
            radky.add(radek.toString());
            return radky;
        }
    }
}
