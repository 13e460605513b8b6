package cz.talretro.service.dok.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DokladAbstract;
import cz.talretro.vo.dok.PolDokl;
import cz.talretro.vo.dok.PolFak;
import cz.talretro.vo.dok.PolObch;

import java.util.List;

import org.hibernate.Hibernate;

/**
 * Business logika polozek dokladu. Polozka odkazuje na svuj doklad vlastnosti, jejiz trida je
 * tridou dokladu modulu evidence.
 */
public class PolDoklBLImpl<T extends PolDokl> extends UctoBLImpl<T> {

    private static final String DOKLAD = "doklad";
    private static final List<String> SKLADOVE_MODULY = List.of("SKL", "FAV", "FAP");

    public PolDoklBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Ulozi polozku a znovu zauctuje jeji doklad.
     */
    @Override
    public void update(T vo) throws WSBusinessException {
        // Saving the item and reposting its document run in one business task.
        doBusinessTask(() -> {
            super.update(vo);
            zauctujDoklad(vo, false);
            return null;
        });
    }

    /**
     * Smaze polozku a znovu zauctuje jeji doklad.
     */
    @Override
    public void delete(int id) throws WSBusinessException {
        doBusinessTask(() -> {
            // The item is read before deletion, because its document can no longer be reached
            // through it afterwards.
            T vo = findByPk(id);
            super.delete(id);
            if (vo != null) {
                zauctujDoklad(vo, true);
            }
            return null;
        });
    }

    /**
     * Fakture ulozi celkove castky jako soucet jejich polozek (a tim ji zauctuje; po smazani
     * posledni polozky jsou nulove), jiny doklad znovu zauctuje.
     *
     * @param smazana polozka byla smazana
     */
    private void zauctujDoklad(PolDokl pol, boolean smazana) throws WSBusinessException {
        // A PolFak points to its document through getDoklFak. Other items point through
        // getDoklInt.
        DokladAbstract doklad = pol instanceof PolFak ? ((PolFak) pol).getDoklFak() : pol.getDoklInt();
        if (doklad instanceof DoklFak) {
            // Unproxying gives the real class, which the form id lookup depends on.
            DoklFak fak = (DoklFak) Hibernate.unproxy(doklad);
            DoklFakBLImpl fakBL = (DoklFakBLImpl) getVoBL(DokladBLImpl.getFormIdForVO(fak));
            if (smazana) {
                // zbyle polozky castky znovu sectou
                WSValueObjectBLImpl<DoklFak>.VoAccessor f = fakBL.new VoAccessor();
                f.setValue(fak, "sumCelkem", 0d);
                f.setValue(fak, "sumCelkemMen", 0d);
            }
            fakBL.update(fak);
        } else if (doklad != null) {
            ((DokladBLImpl<?>) getVoBL(DokladBLImpl.getFormIdForVO(doklad))).zauctuj(doklad);
        }
    }

    /**
     * @return vlastnost polozky s jejim dokladem: vazba na tridu dokladu, ve kterem se polozky
     *         modulu evidence eviduji; {@code doklad}, kdyz takova vazba neni
     */
    public String getDokladProperty() {
        Class<?> dokladClass = null;
        for (String property : getAllProperties()) {
            Class<?> fkClass = getFkPropertyVoClazz(property);
            if (fkClass == null || !DokladAbstract.class.isAssignableFrom(fkClass)) {
                continue;
            }
            if (dokladClass == null) {
                // The module's document class is looked up lazily, at most once, and only after a
                // document-typed reference is found.
                dokladClass = dokladClassOfModul();
            }
            // The first reference whose type is the module's document class or a supertype of it
            // wins. If the module class is unknown, the first document-typed reference wins.
            if (dokladClass == null || fkClass.isAssignableFrom(dokladClass)) {
                return property;
            }
        }
        return DOKLAD;
    }

    /**
     * @return polozky modulu evidence pohybuji skladem (sklad, faktury vydane a prijate) a firma
     *         sklad vede
     */
    public boolean isVyrobniCislaSupported() {
        return SKLADOVE_MODULY.contains(getModulKey()) && getUctoProject().isSkladSupported();
    }

    public VyrobniCislaHelper getVyrobniCislaHelper() {
        return new VyrobniCislaHelper(this);
    }

    /**
     * @return formular polozek dokladu modulu; -1, kdyz modul polozky nema
     */
    public static int getPolDoklFormId(String modul) {
        // The order matters: PolFak is tried first, then PolObch, then PolDokl. The first form
        // found for the module is returned.
        for (Class<?> c : new Class<?>[] {PolFak.class, PolObch.class, PolDokl.class}) {
            int formId = DokladBLImpl.findFormId(c.getName(), modul, 0);
            if (formId != -1) {
                return formId;
            }
        }
        return -1;
    }

    /**
     * Polozku lze zkopirovat do noveho dokladu, kdyz patri do modulu evidence a uzivatel smi
     * polozky evidence zakladat.
     *
     * @return duvod, proc polozku zkopirovat nelze; {@code null}, kdyz lze
     */
    public String canCopyPol(PolDokl polDokl) {
        // The modules are compared only when both are known; a null on either side lets the item
        // through.
        if (getModulKey() != null && polDokl.getModul() != null && !getModulKey().equals(polDokl.getModul())) {
            return getMessage("polozkaJinehoModulu", "Položku modulu %p nelze zkopírovat do evidence modulu %p.",
                    polDokl.getModul(), getModulKey());
        }
        if (!getProject().hasCreatePrivilege(getFormInfo().getId())) {
            return getMessage("polozkuNelzeZalozit", "Nemáte právo zakládat položky evidence %p.", getFormCode());
        }
        return null;
    }

    /**
     * @return trida dokladu, ke kteremu polozky modulu evidence patri (formular dokladu stejneho
     *         modulu, cislem nejblize formulari polozek)
     */
    private Class<?> dokladClassOfModul() {
        // This searches downward through at most 99 lower form ids and stops above 0. For example,
        // form 250 is searched from 249 down to 151.
        for (int id = getFormInfo().getId() - 1; id > getFormInfo().getId() - 100 && id > 0; id--) {
            WSFormInfo info = WSFormInfoSettings.getFormInfo(id);
            if (info == null || info.getVoClassName() == null || !eq(info.getModul(), getModulKey())) {
                continue;
            }
            try {
                Class<?> c = Class.forName(info.getVoClassName());
                if (DokladAbstract.class.isAssignableFrom(c)) {
                    return c;
                }
            } catch (ClassNotFoundException e) {
                // formular bez tridy value objektu
            }
        }
        return null;
    }

    /**
     * This is null-safe equality: two nulls are equal.
     */
    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
