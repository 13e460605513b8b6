/*
 * Rebuilds the monthly account turnovers of an accounting period inside one doBusinessTask.
 * prepoctiObraty deletes the period's rows and then adds up new ones through pricti, keyed by
 * account, year, month, centre, activity and currency. Month 0 first receives the turnovers of the
 * latest earlier period, when that period is not closed, for accounts outside the income, expense
 * and closing set. Every posted movement of the period is then added, with OTEVRENI movements also
 * placed in month 0. The sums are persisted and flushed at the end.
 */
package cz.talretro.service.ucto.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.nast.Nastaveni;
import cz.talretro.vo.nast.UcetniObdobi;
import cz.talretro.vo.ucto.Obrat;
import cz.talretro.vo.ucto.Ucet;
import cz.talretro.vo.vyk.PohybNaUctech;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.hibernate.Session;

/**
 * Business logika obratu uctu (formular 2008): mesicni obraty se prepocitavaji ze zauctovanych
 * pohybu na uctech ucetniho obdobi; mesic 0 nese pocatecni stav: zapisy otevreni obdobi a konecny
 * stav rozvahovych uctu predchoziho obdobi, dokud neni uzavrene.
 */
public class ObratBLImpl extends UctoBLImpl<Obrat> {

    /** Modul zapisu otevreni obdobi, ktere jdou do obratu mesice 0. */
    public static final String OTEVRENI = "OTV";

    public ObratBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return duvod, proc prepocet neni mozny (firma nevede podvojne ucetnictvi); prazdne, kdyz je
     */
    public Optional<String> checkPrepocetStavuUctuEnabled() throws WSBusinessException {
        Nastaveni nastaveni = getUctoProject().getNastaveni(getSessionManager());
        // Missing settings (null) allow the recalculation; only settings that explicitly say
        // single-entry return the reason.
        if (nastaveni != null && !nastaveni.isPodvojUcto()) {
            return Optional.of(getMessage("prepocetObratuJenPodvojne", "Přepočet obratů je možný jen v podvojném účetnictví."));
        }
        return Optional.empty();
    }

    /**
     * Smaze obraty obdobi a vytvori je znovu z pohybu na uctech.
     */
    public void prepoctiObraty(UcetniObdobi uo) throws WSBusinessException {
        Set<Integer> vysledkove = new HashSet<>();
        // The argument true also includes closing accounts, so their balances are not carried into
        // month 0.
        for (Ucet ucet : ((UcetBLImpl) getVoBL(2001)).readNaklVynosUcty(true)) {
            vysledkove.add(ucet.getId());
        }
        doBusinessTask(() -> {
            Session session = session();
            // Deleting first keeps a rerun from doubling the period's turnovers.
            session.createQuery("delete from " + Obrat.class.getName() + " o where o.ucetniObdobi = :uo")
                    .setParameter("uo", uo).executeUpdate();
            Map<List<Object>, Obrat> obraty = new LinkedHashMap<>();
            Calendar od = uo.getPlatiOdData();
            // The subquery picks the period that ends last before od; if that period is closed,
            // the outer filter returns no rows and nothing is carried over.
            List<Obrat> predchozi = session.createQuery("select o from " + Obrat.class.getName()
                    + " o where o.ucetniObdobi.uzavreno = false and o.ucetniObdobi.platiDoData = "
                    + "(select max(u.platiDoData) from " + UcetniObdobi.class.getName() + " u where u.platiDoData < :od)",
                    Obrat.class).setParameter("od", od).getResultList();
            for (Obrat o : predchozi) {
                if (!vysledkove.contains(o.getUcet().getId())) {
                    // Carried rows take the year of the new period's start, month 0 and a null
                    // currency, so for example account rows from months 3 and 7 of the old period
                    // fall under one key and are summed.
                    pricti(obraty, new Obrat(o.getUcet(), uo, od.get(Calendar.YEAR), 0, o.getStredisko(), o.getCinnost(),
                            null, o.getObratMd(), o.getObratDal()));
                }
            }
            List<PohybNaUctech> pohyby = session.createQuery("select p from " + PohybNaUctech.class.getName()
                    + " p where p.zuctovano = true and p.datUcto >= :od and p.datUcto <= :do", PohybNaUctech.class)
                    .setParameter("od", od).setParameter("do", uo.getPlatiDoData()).getResultList();
            for (PohybNaUctech p : pohyby) {
                Calendar den = p.getDatUcto();
                // Calendar months start at 0, so a March posting gives 2 + 1 = 3.
                pricti(obraty, new Obrat(p.getUcet(), uo, den.get(Calendar.YEAR), OTEVRENI.equals(p.getModul()) ? 0 : den.get(Calendar.MONTH) + 1,
                        p.getStredisko(), p.getCinnost(), p.getMena(), p.getCastkaMD(), p.getCastkaDal()));
            }
            for (Obrat o : obraty.values()) {
                session.persist(o);
            }
            session.flush();
            return null;
        });
    }

    private static void pricti(Map<List<Object>, Obrat> obraty, Obrat obrat) {
        // Missing dimensions become null ids, and list equality compares element by element, so
        // equal ids reach the same entry.
        List<Object> klic = Arrays.asList(id(obrat.getUcet()), obrat.getRok(), obrat.getMesic(), id(obrat.getStredisko()),
                id(obrat.getCinnost()), id(obrat.getMena()));
        // The first Obrat stored for a key is itself the running sum, and later rows are added
        // into that object.
        Obrat soucet = obraty.putIfAbsent(klic, obrat);
        if (soucet != null) {
            soucet.pricti(obrat.getObratMd(), obrat.getObratDal());
        }
    }

    private static Integer id(cz.talretro.vo.WSValueObject vo) {
        return vo == null ? null : vo.getId();
    }
}
