/*
 * Runs actions on an inventory (Inventura): generating difference documents, refreshing item
 * states, and inserting items from stock cards in bulk. Each action resolves the inventory from a
 * string parameter with FindObjectLikeImport, which throws when the record is not found. Related
 * BLs are obtained from InventuraBLImpl by numeric id. vlozPolozky keeps only the cards in the
 * accounting period that contains the inventory start date. Unless asked to filter by that period,
 * it fails when the filter also matches cards outside it. It inserts in batches of 5000 inside one
 * business task and then refreshes item states.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.InventuraEvidence;
import cz.talretro.api.PolozkyMimoUcetniObdobiException;
import cz.talretro.api.RequestContext;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.dok.impl.TypDoklBLImpl;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.service.nast.impl.UcetniObdobiBLImpl;
import cz.talretro.service.skl.impl.InventuraBLImpl;
import cz.talretro.service.skl.impl.InventuraHelper;
import cz.talretro.service.skl.impl.PolInventuraBLImpl;
import cz.talretro.service.skl.impl.SkladKartaBLImpl;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.util.WSTranslationUtil;
import cz.talretro.util.WSUtils;
import cz.talretro.vo.dok.TypDokl;
import cz.talretro.vo.nast.UcetniObdobi;
import cz.talretro.vo.skl.Inventura;
import cz.talretro.vo.skl.PolInventuraView;
import cz.talretro.vo.skl.SkladKarta;
import cz.talretro.wql.Wql;
import cz.talretro.wql.env.WqlEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Vypomáhák pro evidenci {@link Inventura}.
 */
public class InventuraEvidenceHelper extends EvidenceHelper implements InventuraEvidence {
    
    public InventuraEvidenceHelper(CompanyContextImpl context, int formId, EvidenceType evidenceType, String evidenceCode) {
        super(context, formId, evidenceType, evidenceCode);
    }

    /**
     * Returns a localized message instead of throwing when there is nothing to generate. The
     * document type is resolved only after differences are found, so an invalid type id goes
     * undetected when the list is empty.
     */
    public String vygenerujDoklady(String paramInventuraId, String paramTypDoklId, RequestContext reqCtx) throws WSBusinessException {
        InventuraBLImpl inventuraBL = (InventuraBLImpl) getVoBL(reqCtx);
        InventuraHelper inventuraHelper = new InventuraHelper();

        Inventura inventura = new FindObjectLikeImport<Inventura>(inventuraBL).throwExceptionIfNotFound().forString(paramInventuraId);

        List<PolInventuraView> polozky;
        try {
            polozky = inventuraHelper.readPolozkyProGenerovaniRozdilovychDokladu(inventura, inventuraBL);
        } catch (WSDaoException ex) {
            throw new WSBusinessException(inventuraBL.getMessage("inventuraNacitaniPolozekSeNezdarilo", "Při načítání inventurních rozdílů došlo k chybě."));
        }

        // A null or empty item list ends the action here, and no documents are generated.
        if (WSUtils.isNullOrEmpty(polozky)) {
            return inventuraBL.getMessage("inventuraNeniCoGenerovat", "Při inventuře nevznikl žádný inventurní rozdíl.");
        }

        // The BL obtained for id 7001 is cast to TypDoklBLImpl.
        TypDoklBLImpl typDoklBL = (TypDoklBLImpl) inventuraBL.getVoBL(7001);
        // The lookup is labelled with the parameter name "typDoklId", and it throws when no type
        // matches.
        TypDokl typDokl = new FindObjectLikeImport<TypDokl>(typDoklBL).withIdParamName("typDoklId").throwExceptionIfNotFound().forString(paramTypDoklId);

        inventuraHelper.generujRozdiloveDoklady(inventura, inventuraBL, typDokl, polozky);

        return inventuraBL.getMessage("inventuraVygenerovanoVPoradku", "Doklady byly úspěšně vygenerovány.");
    }

    public void aktualizujStavy(String paramInventuraId, RequestContext reqCtx) throws WSBusinessException {
        InventuraBLImpl inventuraBL = (InventuraBLImpl) getVoBL(reqCtx);

        Inventura inventura = new FindObjectLikeImport<Inventura>(inventuraBL).throwExceptionIfNotFound().forString(paramInventuraId);

        inventuraBL.aktualizujStavyNaPolozkach(inventura);
    }

    /**
     * Returns the number of inserted items. paramFilter is WQL text parsed against the stock card
     * BL.
     */
    public int vlozPolozky(String paramInventuraId, String paramFilter, boolean paramInitialValueNull, boolean paramFilterByInventoryPeriod, RequestContext reqCtx) throws WSBusinessException {
        InventuraBLImpl inventuraBL = (InventuraBLImpl) getVoBL(reqCtx);
        SkladKartaBLImpl skladKartaBL = (SkladKartaBLImpl) inventuraBL.getVoBL(7002);
        // The filter is parsed before the inventory is looked up, so a malformed filter fails
        // first.
        WSFilters.WSFilter filterByParam = Wql.toFilter(paramFilter, WqlEnvironment.from(skladKartaBL));

        Inventura inventura = new FindObjectLikeImport<Inventura>(inventuraBL).throwExceptionIfNotFound().forString(paramInventuraId);

        UcetniObdobiBLImpl ucetniObdobiBL = (UcetniObdobiBLImpl) inventuraBL.getVoBL(1005);
        // The period is the accounting period that contains the inventory start date, and it is
        // added to the card filter below.
        UcetniObdobi uo = ucetniObdobiBL.findUcetniObdobiKDatu(inventura.getDatZahaj());

        WSFilters.WSFilter filterActivePeriod = WSFilters.and(
            WSFilters.retainNonNullFilters(
                filterByParam,
                WSFilters.eq("ucetObdobi", uo)
            )
        );

        // Only the ids of the in-period cards are kept for the insert.
        List<Integer> idsActivePeriod = skladKartaBL.readTO(filterActivePeriod).stream()
            .map(SkladKarta::getId)
            .collect(Collectors.toList());

        // The check compares counts, then uses a set to find the outsiders. For example, a filter
        // matching 12 cards of which 9 are in the period gives 12 > 9, so the 3 cards outside it
        // are reported. When paramFilterByInventoryPeriod is true, those cards are skipped without
        // an error.
        if (!paramFilterByInventoryPeriod && skladKartaBL.readRowCount(filterByParam) > idsActivePeriod.size()) {
            Set<Integer> vObdobi = new HashSet<>(idsActivePeriod);
            List<SkladKarta> mimoObdobi = skladKartaBL.readTO(filterByParam).stream()
                .filter(sk -> !vObdobi.contains(sk.getId()))
                .collect(Collectors.toList());
            throw new PolozkyMimoUcetniObdobiException(zpravaKaretMimoObdobi(inventuraBL, inventura, mimoObdobi), mimoObdobi.size());
        }
        // With no in-period cards the method returns 0 and runs neither the business task nor the
        // state refresh.
        if (idsActivePeriod.isEmpty()) {
            return 0;
        }

        // The ids are split into batches of 5000, so 12,000 ids give batches of 5000, 5000 and
        // 2000.
        List<List<Integer>> partitions = WSUtils.partition(idsActivePeriod, 5000);

        PolInventuraBLImpl polInventuraBL = (PolInventuraBLImpl) inventuraBL.getVoBL(7027);
        // All batches run inside one doBusinessTask, and the counts returned by insertPolozky are
        // summed. Each item's initial value is 0.0, or null when paramInitialValueNull is set.
        int pocetVlozeno = polInventuraBL.doBusinessTask(() -> {
            int pocetVlozeno1 = 0;
            for (List<Integer> partition : partitions) {
                pocetVlozeno1 += polInventuraBL.insertPolozky(inventura, partition, !paramInitialValueNull ? Double.valueOf(0.0) : null);
            }
            return pocetVlozeno1;
        });

        // States are refreshed after the insert, outside the business task.
        inventuraBL.aktualizujStavyNaPolozkach(inventura);

        return pocetVlozeno;
    }

    private static String zpravaKaretMimoObdobi(InventuraBLImpl inventuraBL, Inventura inventura, List<SkladKarta> karty) {
        StringBuilder msg = new StringBuilder(inventuraBL.getMessage(
                "inventuraVlozitPolozkyMimoObdobi",
                "Do inventury k datu %p nelze vložit skladové karty, které nepatří do jejího účetního období:",
                WSFormatUtil.formatToShortDate(inventura.getDatZahaj())
        ));

        // At most 10 cards are listed. For 13 cards the message shows 10 lines followed by "...".
        final int maxKaret = 10;

        for (int i = 0; i < karty.size() && i < maxKaret; i++) {
            SkladKarta karta = karty.get(i);
            // Each line uses the price-list, warehouse and period codes of the card, so those
            // references must be loaded and non-null.
            msg
                .append("\n  - ")
                .append(
                    inventuraBL.getMessage(
                        "inventuraVlozitPolozkyMimoObdobiKarta",
                        "ceník %p, sklad %p, období %p",
                        karta.getCenik().getKod(),
                        karta.getSklad().getKod(),
                        karta.getUcetObdobi().getKod()
                    )
                );
        }

        if (karty.size() > maxKaret) {
            msg.append("\n ... ");
        }

        // WSTranslationUtil.insertMessageCode tags the assembled text with the message code of the
        // header message.
        return WSTranslationUtil.insertMessageCode("inventuraVlozitPolozkyMimoObdobi", msg.toString());
    }
}
