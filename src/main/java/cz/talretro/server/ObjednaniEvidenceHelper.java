/*
 * Creates new order documents from order items, either from XML naming items and a supplier, from
 * every item waiting to be ordered, or from production documents chosen by a filter. Each path
 * reads its input, resolves items and codes through FindObjectLikeImport, and builds
 * HromadnaObjInfo entries with a supplier (firma) and a quantity. It then groups the entries by
 * supplier and passes them to zpracujHromadneObpNew, which creates and pairs the new documents and
 * returns their IDs. The shared sentinel MAXIMUM marks items whose quantity was not given, so the
 * quantity prepared by the business layer is kept.
 */
package cz.talretro.server;

import cz.talretro.api.ObjednaniEvidence;
import cz.talretro.api.RequestContext;
import cz.talretro.api.objednani.Objednani;
import cz.talretro.api.objednani.ObjednaniHromadne;
import cz.talretro.api.objednani.ObjednaniPolozek;
import cz.talretro.api.objednani.ObjednaniProVyrobu;
import cz.talretro.api.objednani.ObjednaniWrapper;
import cz.talretro.api.objednani.ZboziProVyrobu;
import cz.talretro.api.objednani.ZboziProVyrobuWrapper;
import cz.talretro.dao.WSDaoException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSBusinessTxTask;
import cz.talretro.service.WSInfoException;
import cz.talretro.service.WSLocalizedBL;
import cz.talretro.service.WSValidationException;
import cz.talretro.service.adr.impl.AdresarBLImpl;
import cz.talretro.service.cen.impl.CenikBLImpl;
import cz.talretro.service.dok.impl.BspBLImpl;
import cz.talretro.service.dok.impl.DoklObchBLImpl;
import cz.talretro.service.dok.impl.DokladCopyUtil.HromadnaObjInfo;
import cz.talretro.service.dok.impl.ParovaniInfo;
import cz.talretro.service.dok.impl.ParovaniObchoduHelper;
import cz.talretro.service.dok.impl.PolObchBLImpl;
import cz.talretro.service.dok.impl.TypDoklBLImpl;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.util.WSMath;
import cz.talretro.util.WSUtils;
import cz.talretro.util.WSValueObjectUtils;
import cz.talretro.util.WSXMLLoader;
import cz.talretro.util.WSXMLUncorrectException;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.cen.Baleni;
import cz.talretro.vo.cen.Cenik;
import cz.talretro.vo.cen.CenikAbstract;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.DoklObch;
import cz.talretro.vo.dok.PolDokl;
import cz.talretro.vo.dok.PolObch;
import cz.talretro.vo.dok.TypDokl;
import cz.talretro.wql.Wql;
import cz.talretro.wql.env.WqlEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

public class ObjednaniEvidenceHelper extends VirtualEvidenceHelper implements ObjednaniEvidence {

    /**
     * Explicit zero quantity; items carrying it are skipped, not ordered. Compared with equals, so
     * only a boxed 0.0 matches.
     */
    private static final Double ZERO = new Double(0);
    // Quantity used for items given without mnozMj
    private static final Double MAXIMUM = Double.MAX_VALUE;

    public ObjednaniEvidenceHelper(CompanyContextImpl companyContext) {
        super(companyContext, 15602);
    }

    @Override
    public List<Integer> objednejPolozky(final InputStream data, RequestContext requestContext) throws WSBusinessException {
        final DoklObchBLImpl doklObchBL = (DoklObchBLImpl) getVoBL(requestContext);
        // All orders in the stream are processed inside one business task, and the IDs of every
        // created document are returned together.
        return doklObchBL.doBusinessTask(new WSBusinessTxTask<List<Integer>>() {

            @Override
            public List<Integer> execute() throws WSBusinessException {
                return objednejPolozky(doklObchBL, data);
            }
        });
    }

    private List<Integer> objednejPolozky(DoklObchBLImpl doklObchBL, InputStream data) throws WSBusinessException {
        // Each ObjednaniPolozek entry yields its own document type, supplier and set of new
        // documents.
        List<ObjednaniPolozek> listObjednani = getObjednani(doklObchBL, data, ObjednaniPolozek.class, "objednaniPolozek");
        List<Integer> newDoklsId = new ArrayList<>();
        for (ObjednaniPolozek objednani : listObjednani) {
            TypDokl newTypDokl = getNewTypDokl(objednani.getTypDokl(), doklObchBL);

            AdresarBLImpl dodavatelBL = (AdresarBLImpl) doklObchBL.getVoBL(4002);
            Adresar dodavatel = new FindObjectLikeImport<>(dodavatelBL)
                    .withIdParamName("dodavatel")
                    .throwExceptionIfNotFound()
                    .forString(objednani.getDodavatel());

            PolObchBLImpl polObchBL = (PolObchBLImpl) doklObchBL.getVoBL(15503);
            // LinkedHashMap keeps the input order of items; repeated IDs of the same item are
            // merged into one key.
            Map<PolObch, Double> polMnozstvi = new LinkedHashMap<>();
            for (ObjednaniPolozek.Polozka polozka : objednani.getPolozkyObp()) {
                PolObch polObch = new FindObjectLikeImport<>(polObchBL)
                        .withIdParamName("id")
                        .throwExceptionIfNotFound()
                        .forString(polozka.getId());
                // Items already in state objednat.objednano are silently skipped, as are entries
                // with quantity exactly zero; only the remaining items are validated and counted.
                if (!"objednat.objednano".equals(polObch.getObjednatK()) && !ZERO.equals(polozka.getMnozMj())) {
                    validatePolozka(doklObchBL, polozka, polObch);

                    // A missing mnozMj becomes MAXIMUM, so merging stays MAXIMUM; for example 2.0
                    // and 3.5 for one item give 5.5, but 2.0 and a missing value give MAXIMUM.
                    double mnozMj = Optional.ofNullable(polozka.getMnozMj()).orElse(MAXIMUM);
                    polMnozstvi.merge(polObch, mnozMj, this::sumMnozMj);
                }
            }
            // Fails when every item was skipped, for example all already ordered or all with zero
            // quantity.
            validatePolozky(doklObchBL, polMnozstvi.keySet());

            Map<Adresar, List<HromadnaObjInfo>> dataObj = new HashMap<>();
            // The supplier is non-null here, so every info gets this supplier regardless of the
            // items' price-list suppliers; checkMaxMnozstvi is false, so reservations are not
            // applied.
            dataObj.put(dodavatel, prepareHromadnaInfo(dodavatel, polMnozstvi, doklObchBL, polObchBL, false));
            newDoklsId.addAll(zpracujHromadneObpNew(doklObchBL, newTypDokl, dataObj, false));
        }
        return newDoklsId;
    }

    /**
     * Called only for items that passed the skip check, so the neobjednat state is reported as an
     * error instead of being ignored.
     */
    private void validatePolozka(WSLocalizedBL<?> messageBL, ObjednaniPolozek.Polozka polozka, PolObch polObch) throws WSBusinessException {
        if ("objednat.neobjednat".equals(polObch.getObjednatK())) {
            // The state is shown through its dial text, not the raw state key.
            String message = messageBL.getMessage("obchodGenerStavNeobjednat",
                    "Položku objednávky přijaté id='%p' nelze objednat. Je ve stavu \"%p\".",
                    polozka.getId(), messageBL.getDialText(polObch.getObjednatK()));
            throw new WSBusinessException(message);
        }
    }

    /**
     * Throws a validation error tied to the polozkyProObv field when the set is empty; a non-empty
     * set passes unchanged.
     */
    private void validatePolozky(WSLocalizedBL<?> messageBL, Set<PolObch> obchPolozky) throws WSValidationException {
        if (obchPolozky.isEmpty()) {
            String message = messageBL.getMessage("obchodGenerNicProHromObj",
                    "Nebyly nalezeny žádné položky vhodné pro objednání.");
            throw new WSValidationException("polozkyObp", message);
        }
    }

    /**
     * Lookup fails with an exception when the document type string matches nothing, so callers
     * always get a non-null type.
     */
    private TypDokl getNewTypDokl(String typDoklId, DoklObchBLImpl doklObchBL) throws WSBusinessException {
        TypDoklBLImpl typDoklBL = (TypDoklBLImpl) doklObchBL.getVoBL(15601);
        return new FindObjectLikeImport<>(typDoklBL)
                .withIdParamName("typDokl")
                .throwExceptionIfNotFound()
                .forString(typDoklId);
    }

    /**
     * Unmarshals a validated ObjednaniWrapper and checks only the first element against the
     * expected class; the cast to List<T> is unchecked.
     */
    private <T extends Objednani> List<T> getObjednani(WSLocalizedBL<?> messageBL, InputStream fromInput, Class<T> typObjednani, String tagName) throws WSBusinessException {
        try {
            ObjednaniWrapper<T> wrapper = WSXMLLoader.unmarshalValidated(fromInput, ObjednaniWrapper.class);
            List<T> objednani = wrapper.getObjednani();
            // An empty or missing list, or a first element of another order kind, is reported as a
            // missing tagName element.
            if (WSUtils.isNullOrEmpty(objednani) || !typObjednani.isInstance(objednani.get(0))) {
                throw new WSBusinessException(messageBL.getMessage("importXmlMissingElement",
                        "Element '%p' je povinný.", tagName));
            }
            return objednani;
        } catch (WSXMLUncorrectException | JAXBException e) {
            throw new WSBusinessException(e.getMessage(), e);
        }
    }

    /**
     * Collects infos from two business-layer calls: one with an empty warehouse list and one over
     * all warehouses returned by readSklady, grouped by price list and warehouse. Each info gets
     * its supplier and quantity from setFirmaMnozstvi before being added.
     */
    private List<HromadnaObjInfo> prepareHromadnaInfo(Adresar dodavatel, Map<PolObch, Double> polMnozstvi, DoklObchBLImpl doklObchBL, PolObchBLImpl polObchBL, boolean checkMaxMnozstvi) throws WSDaoException {
        List<HromadnaObjInfo> allInfos = new ArrayList<>();

        List<PolObch> obchPolozky = new ArrayList<>(polMnozstvi.keySet());
        List<HromadnaObjInfo> necenInfos = doklObchBL.prepareHromadnaInfo(obchPolozky, new ArrayList<Bsp>());
        for (HromadnaObjInfo necenInfo : necenInfos) {
            setFirmaMnozstvi(dodavatel, polMnozstvi, necenInfo);
            allInfos.add(necenInfo);
        }

        // The objects in this nested map are the same ones appended to allInfos below, so the
        // later reservation step works on the returned entries.
        Map<Cenik, Map<Bsp, HromadnaObjInfo>> mj = doklObchBL.prepareHromadnaInfo(obchPolozky, doklObchBL.readSklady());
        for (Cenik cenik : mj.keySet()) {
            for (HromadnaObjInfo info : mj.get(cenik).values()) {
                setFirmaMnozstvi(dodavatel, polMnozstvi, info);
                allInfos.add(info);
            }
        }

        // Only the bulk path passes true; the explicit-item path keeps quantities as requested.
        if (checkMaxMnozstvi) {
            doklObchBL.zohlednitRezervace(polObchBL, mj, false);
        }

        return allInfos;
    }

    /**
     * With a null dodavatel the firm comes from the price list of each source item; when there are
     * several, the last one sets it. With no source items the firm is left unchanged.
     */
    private void setFirmaMnozstvi(Adresar dodavatel, Map<PolObch, Double> polMnozstvi, HromadnaObjInfo necenInfo) {
        Double mnozstvi = null;
        for (PolObch zdrojPol : necenInfo.getZdrojPol()) {
            necenInfo.setFirma(dodavatel != null ? dodavatel : getPrimDodavatel(zdrojPol));
            // Quantities of all source items of one info are summed; items missing from the map
            // add nothing because sumMnozMj ignores nulls.
            if (polMnozstvi != null) {
                mnozstvi = sumMnozMj(mnozstvi, polMnozstvi.get(zdrojPol));
            }
        }
        // The quantity is written only when at least one explicit amount was found and none was
        // MAXIMUM, otherwise the prepared quantity stays.
        if (mnozstvi != null && !MAXIMUM.equals(mnozstvi)) {
            necenInfo.setMnozstvi(mnozstvi);
        }
    }

    /**
     * Null means no value and is skipped, MAXIMUM wins over any number, and other sums are rounded
     * by WSMath.roundFraction, for example 0.1 + 0.2 rounded instead of kept as
     * 0.30000000000000004.
     */
    private Double sumMnozMj(Double mnozMj1, Double mnozMj2) {
        if (mnozMj1 == null) {
            return mnozMj2;
        } else if (mnozMj2 == null) {
            return mnozMj1;
        } else if (MAXIMUM.equals(mnozMj1) || MAXIMUM.equals(mnozMj2)) {
            return MAXIMUM;
        } else {
            return WSMath.roundFraction(mnozMj1 + mnozMj2);
        }
    }

    @Override
    public List<Integer> objednejHromadne(final InputStream data, RequestContext requestContext) throws WSBusinessException {
        DoklObchBLImpl doklObchBL = (DoklObchBLImpl) getVoBL(requestContext);
        // Only the document type is taken from the XML; the item selection is done by the string
        // overload.
        List<ObjednaniHromadne> objednaniList = getObjednani(doklObchBL, data, ObjednaniHromadne.class, "objednaniHromadne");
        // Exactly one objednaniHromadne element is allowed; the empty case is already rejected by
        // getObjednani.
        if (objednaniList.size() != 1) {
            throw new WSBusinessException(doklObchBL.getMessage("importXmlSingletonElement",
                    "Element '%p' může být uveden nejvýše jednou.", "objednaniHromadne"));
        }
        return objednejHromadne(objednaniList.get(0).getTypDokl(), requestContext);
    }

    @Override
    public List<Integer> objednejHromadne(final String typDoklId, RequestContext requestContext) throws WSBusinessException {
        final DoklObchBLImpl doklObchBL = (DoklObchBLImpl) getVoBL(requestContext);
        return doklObchBL.doBusinessTask(new WSBusinessTxTask<List<Integer>>() {

            @Override
            public List<Integer> execute() throws WSBusinessException {
                return objednejHromadne(doklObchBL, typDoklId);
            }
        });
    }

    /**
     * Orders every item returned by findObjednatOrPoptat that has a supplier in its price list,
     * one document group per supplier.
     */
    private List<Integer> objednejHromadne(DoklObchBLImpl doklObchBL, String typDoklId) throws WSBusinessException {
        TypDokl newTypDokl = getNewTypDokl(typDoklId, doklObchBL);

        PolObchBLImpl polObchBL = (PolObchBLImpl) doklObchBL.getVoBL(15503);
        Map<PolObch, Double> polozkyProObv = new LinkedHashMap<>();
        List<PolObch> polozky = polObchBL.findObjednatOrPoptat(null, null);
        for (PolObch polObch : polozky) {
            // Items without a price-list supplier are left out, since they could not be assigned a
            // firm.
            if (getPrimDodavatel(polObch) != null) {
                // Null quantities mean every info keeps its prepared quantity in setFirmaMnozstvi.
                polozkyProObv.put(polObch, null);
            }
        }
        validatePolozky(doklObchBL, polozkyProObv.keySet());

        Map<Adresar, List<HromadnaObjInfo>> dataObj = new LinkedHashMap<>();
        // Passing a null supplier makes each info take its price-list supplier, and true applies
        // reservations to the per-warehouse infos.
        List<HromadnaObjInfo> hromadnaInfo = prepareHromadnaInfo(null, polozkyProObv, doklObchBL, polObchBL, true);
        for (HromadnaObjInfo info : hromadnaInfo) {
            // LinkedHashMap keeps suppliers in the order their first info appears.
            dataObj.computeIfAbsent(info.getFirma(), k -> new ArrayList<>())
                    .add(info);
        }
        return zpracujHromadneObpNew(doklObchBL, newTypDokl, dataObj, false);
    }

    /**
     * Returns null when the item has no price list or the price list has no supplier, instead of
     * failing.
     */
    private Adresar getPrimDodavatel(PolObch polObch) {
        return Optional.of(polObch)
                .map(PolDokl::getCenik)
                .map(CenikAbstract::getDodavatel)
                .orElse(null);
    }

    /**
     * The paired helper builds the new documents with their pairing data; only then are they
     * created and paired in one multi call.
     */
    private List<Integer> zpracujHromadneObpNew(DoklObchBLImpl doklObchBL, TypDokl newTypDokl, Map<Adresar, List<HromadnaObjInfo>> dataObj, boolean validate) throws WSBusinessException {
        DoklObchBLImpl newBL = (DoklObchBLImpl) doklObchBL.getVoBL(15602);
        Map<DoklObch, ParovaniInfo> newDoklsInfo = new ParovaniObchoduHelper(doklObchBL)
                .zpracujHromadneObpNew(newTypDokl, newBL, dataObj, true, validate);
        newBL.createVoAndParujDoklObchMulti(newDoklsInfo);
        // IDs are read from the same document objects after the create call, in the map's
        // iteration order.
        return newDoklsInfo.keySet().stream()
                .map(DoklObch::getId)
                .collect(Collectors.toList());
    }

    @Override
    public List<Integer> objednejProVyrobu(String filter, InputStream data, RequestContext requestContext) throws WSBusinessException {
        DoklObchBLImpl doklObchBL = (DoklObchBLImpl) getVoBL(requestContext);
        List<ObjednaniProVyrobu> objednaniProVyrobu = getObjednani(doklObchBL, data, ObjednaniProVyrobu.class, "objednaniProVyrobu");
        // The document type of the first order entry is used for all entries; getObjednani
        // guarantees the list is not empty.
        TypDokl newTypDokl = getNewTypDokl(objednaniProVyrobu.get(0).getTypDokl(), doklObchBL);

        Map<ZboziProVyrobu, Adresar> zboziDodavatel = new HashMap<>();
        AdresarBLImpl dodBL = (AdresarBLImpl) doklObchBL.getVoBL(4002);
        CenikBLImpl cenBL = (CenikBLImpl) doklObchBL.getVoBL(6003);
        BspBLImpl sklBL = (BspBLImpl) doklObchBL.getVoBL(7020);
        // The three finders are built once and reused for every entry; supplier and price list
        // lookups throw on no match.
        FindObjectLikeImport<Adresar> findDod = new FindObjectLikeImport<>(dodBL)
                .withIdParamName("dodavatel")
                .throwExceptionIfNotFound();
        FindObjectLikeImport<Cenik> findCen = new FindObjectLikeImport<Cenik>(cenBL)
                .withIdParamName("cenik")
                .throwExceptionIfNotFound();
        // Unlike the other two finders this one is not set to throw when no warehouse is found.
        FindObjectLikeImport<Bsp> findSkl = new FindObjectLikeImport<Bsp>(sklBL)
                .withIdParamName("sklad");
        // For an equal goods entry listed again, the later supplier replaces the earlier one in
        // the map.
        for (ObjednaniProVyrobu objednani : objednaniProVyrobu) {
            Adresar dodavatel = findDod.forString(objednani.getDodavatel());
            for (ZboziProVyrobu zbozi : objednani.getZboziProVyrobu()) {
                zboziDodavatel.put(zbozi, dodavatel);
            }
        }

        List<DoklObch> doklObchs = doklObchBL.readTO(Wql.toFilter(filter, WqlEnvironment.from(doklObchBL)));
        List<Integer> doklObchIds = WSValueObjectUtils.getListOfVosIds(doklObchs);
        // An empty filter result ends with an info exception before any preparation is done.
        if (doklObchIds.isEmpty()) {
            throw new WSInfoException(doklObchBL.getMessage("no.records", "Žádné záznamy"));
        }
        Map<Cenik, Map<Bsp, HromadnaObjInfo>> mj = doklObchBL.prepareHromadnaInfoProVyrobu(doklObchIds);
        // Reservations are applied before matching, so the infos already reflect reserved amounts
        // when quantities are set below.
        doklObchBL.zohlednitRezervace((PolObchBLImpl) doklObchBL.getPolDoklBL(), mj, false);

        Map<Adresar, List<HromadnaObjInfo>> dataObj = new HashMap<>();
        for (Map.Entry<ZboziProVyrobu, Adresar> zd : zboziDodavatel.entrySet()) {
            ZboziProVyrobu zbozi = zd.getKey();
            Cenik cenik = findCen.forString(zbozi.getCenik());
            Map<Bsp, HromadnaObjInfo> mjCenik = mj.get(cenik);
            // Goods whose price list has no prepared info for the filtered documents are skipped
            // without error.
            if (mjCenik == null) {
                continue;
            }
            Bsp sklad = findSkl.forString(zbozi.getSklad());
            HromadnaObjInfo info = mjCenik.get(sklad);
            // Likewise, a warehouse with no prepared info for that price list is skipped.
            if (info == null) {
                continue;
            }

            Adresar dodavatel = zd.getValue();
            info.setFirma(dodavatel);
            // The requested quantity or packaging amounts from the XML replace the prepared
            // quantity of the info.
            setMnozstviOrBaleni(info, zbozi.getObjednat(), getMnozstviBal(zbozi, cenik, doklObchBL), doklObchBL);

            dataObj.computeIfAbsent(dodavatel, d -> new ArrayList<>());
            dataObj.get(dodavatel).add(info);
        }

        // true asks the paired helper to validate the groups before creating documents.
        return zpracujHromadneObpNew(doklObchBL, newTypDokl, dataObj, true);
    }

    /**
     * Packaging amounts take priority: the info gets them and a plain quantity of 0; otherwise a
     * missing quantity also becomes 0.
     */
    private void setMnozstviOrBaleni(HromadnaObjInfo info, Double mnozstvi, Map<Baleni, Double> mnozstviBal, WSLocalizedBL msgBL) throws WSBusinessException {
        validaceMnozstvi(mnozstvi, mnozstviBal, msgBL);
        if (mnozstviBal != null) {
            info.setMnozstviBal(mnozstviBal);
            info.setMnozstvi(0);
        } else {
            info.setMnozstvi(mnozstvi != null ? mnozstvi : 0);
        }
    }

    private void validaceMnozstvi(Double mnozstvi, Map<Baleni, Double> mnozstviBal, WSLocalizedBL msgBL) throws WSBusinessException {
        // Checked only when both the plain quantity and packaging amounts are given; each
        // packaging adds its unit count times the ordered amount, for example 2 × 10 plus 1 × 4
        // must equal 24.
        if (mnozstvi != null && mnozstviBal != null) {
            double sumBal = 0;
            for (Map.Entry<Baleni, Double> mnozBal : mnozstviBal.entrySet()) {
                sumBal += mnozBal.getKey().getPocetMj() * mnozBal.getValue();
            }
            if (mnozstvi != sumBal) {
                throw new WSBusinessException(msgBL.getMessage("soucetMnozstviNeodpovida",
                        "Množství v elementu '%p' neodpovídá součtu množství v elementu '%p'.",
                        "objednat", "objednatBaleni"));
            }
        }
    }

    /**
     * Returns null when no packaging was requested, which setMnozstviOrBaleni reads as ordering by
     * plain quantity.
     */
    private Map<Baleni, Double> getMnozstviBal(ZboziProVyrobu zbozi, Cenik cenik, WSLocalizedBL msgBL) throws WSBusinessException {
        List<ZboziProVyrobu.Baleni> objednatBaleni = zbozi.getObjednatBaleni();
        if (WSUtils.isNullOrEmpty(objednatBaleni)) {
            return null;
        } else {
            Map<Baleni, Double> mnozstviBal = new HashMap<>();
            for (ZboziProVyrobu.Baleni baleni : objednatBaleni) {
                // Packaging IDs are resolved only within the given price list; an ID the price
                // list does not know stops the whole request.
                Baleni cenikBaleni = cenik.getBaleni(baleni.getId());
                if (cenikBaleni != null) {
                    mnozstviBal.put(cenikBaleni, baleni.getMnozMj());
                } else {
                    throw new WSBusinessException(msgBL.getMessage("elementInvalidValue",
                            "Hodnota elementu '%p' je neplatná [%p].", "id", baleni.getId()));
                }
            }
            return mnozstviBal;
        }
    }

    /**
     * Reads the same filter and applies the same reservations as objednejProVyrobu, so the listed
     * goods match what that method can find by price list and warehouse.
     */
    public ZboziProVyrobuWrapper getZboziProVyrobu(String filter, RequestContext requestContext) throws WSBusinessException {
        DoklObchBLImpl doklObchBL = (DoklObchBLImpl) getVoBL(requestContext);
        List<DoklObch> doklObchs = doklObchBL.readTO(Wql.toFilter(filter, WqlEnvironment.from(doklObchBL)));
        List<Integer> doklObchIds = WSValueObjectUtils.getListOfVosIds(doklObchs);
        if (doklObchIds.isEmpty()) {
            throw new WSInfoException(doklObchBL.getMessage("no.records", "Žádné záznamy"));
        }
        Map<Cenik, Map<Bsp, HromadnaObjInfo>> mj = doklObchBL.prepareHromadnaInfoProVyrobu(doklObchIds);
        doklObchBL.zohlednitRezervace((PolObchBLImpl) doklObchBL.getPolDoklBL(), mj, false);

        List<ZboziProVyrobu> zbozi = new ArrayList<>();
        for (Cenik cenik : mj.keySet()) {
            Map<Bsp, HromadnaObjInfo> mjCenik = mj.get(cenik);
            for (Bsp sklad : mjCenik.keySet()) {
                HromadnaObjInfo mjSklad = mjCenik.get(sklad);
                // One warehouse info can expand into several goods rows through getZboziMj.
                for (HromadnaObjInfo polInfo : doklObchBL.getZboziMj(mjSklad)) {
                    // Price list and warehouse are identified by their code with the code: prefix,
                    // alongside stock, order, ordered, reserved and minimum amounts and the
                    // proposed quantity.
                    zbozi.add(new ZboziProVyrobu(
                            "code:" + cenik.getKod(),
                            "code:" + sklad.getKod(),
                            polInfo.getMnozstviSkl(),
                            polInfo.getMjObjednat(),
                            polInfo.getMjObjednano(),
                            polInfo.getMjRezervovano(),
                            doklObchBL.getSklMinimum(polInfo).doubleValue(),
                            polInfo.getMnozstvi()));
                }
            }
        }
        return new ZboziProVyrobuWrapper(zbozi);
    }
}
