package cz.talretro.service.ucto.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.nast.UcetniObdobi;
import cz.talretro.vo.ucto.DanEvid;
import cz.talretro.vo.ucto.Ucet;
import cz.talretro.vo.vyk.PohybNaUctech;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

/**
 * Business logika danove evidence (formular 2007): zaznamy se prepocitavaji ze zauctovanych pohybu
 * ucetniho obdobi na vynosovych (prijem) a nakladovych (vydej) uctech.
 */
public class DanEvidBLImpl extends UctoBLImpl<DanEvid> {

    /** Moduly uzaverky a otevreni obdobi, jejichz zapisy do danove evidence nepatri. */
    private static final List<String> UZAVERKA = List.of("UZV", ObratBLImpl.OTEVRENI);

    public DanEvidBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Smaze zaznamy danove evidence obdobi a vytvori je znovu z pohybu na uctech (bez uzaverky a
     * otevreni obdobi): pohyb na
     * vynosovem uctu (6xx) je prijem Dal minus MD, na nakladovem (5xx) vydej MD minus Dal.
     */
    public void prepoctiDanEvid(UcetniObdobi uo) throws WSBusinessException {
        Set<Integer> ucty = new HashSet<>();
        for (Ucet ucet : ((UcetBLImpl) getVoBL(2001)).readNaklVynosUcty(false)) {
            ucty.add(ucet.getId());
        }
        doBusinessTask(() -> {
            Session session = session();
            // Deleting first makes a rerun replace the period's records rather than add to them.
            session.createQuery("delete from " + DanEvid.class.getName() + " d where d.ucetniObdobi = :uo")
                    .setParameter("uo", uo).executeUpdate();
            // Only posted movements within the period dates are taken, excluding closing and
            // opening entries, in date order.
            List<PohybNaUctech> pohyby = session.createQuery("select p from " + PohybNaUctech.class.getName()
                    + " p where p.zuctovano = true and p.datUcto >= :od and p.datUcto <= :do and p.modul not in (:uzaverka)"
                    + " order by p.datUcto", PohybNaUctech.class).setParameter("od", uo.getPlatiOdData())
                    .setParameter("do", uo.getPlatiDoData()).setParameterList("uzaverka", UZAVERKA).getResultList();
            for (PohybNaUctech p : pohyby) {
                Ucet ucet = p.getUcet();
                // Movements without an account, or on accounts outside readNaklVynosUcty(false),
                // are skipped.
                if (ucet == null || !ucty.contains(ucet.getId())) {
                    continue;
                }
                // An account code starting with 6 is revenue; every other listed account is
                // treated as expense. Example: revenue with Dal 1000 and MD 200 gives income 800
                // and expense 0.
                boolean vynos = String.valueOf(ucet.getKod()).startsWith("6");
                double prijem = vynos ? p.getCastkaDal() - p.getCastkaMD() : 0;
                double vydej = vynos ? 0 : p.getCastkaMD() - p.getCastkaDal();
                // Each movement yields exactly one record; only one of income or expense is
                // nonzero.
                session.persist(new DanEvid(uo, p.getDatUcto(), p.getKod(), p.getPopis(), ucet, prijem, vydej));
            }
            session.flush();
            return null;
        });
    }
}
