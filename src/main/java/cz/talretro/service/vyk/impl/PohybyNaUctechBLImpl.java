/*
 * Narrows posted account movements by many criteria: posting state, modules, posting and issue
 * date ranges, account and counter-account sets, debit and credit amounts in home and foreign
 * currency, cost centres, orders, companies, description text, document number, symbols and
 * payment state. Each setter only stores its value. addParametry reads every field when the base
 * report builds its query, so settings persist across reads until clearParameters resets them all
 * to null. The posting state, module, text, number, symbol and payment filters add a condition
 * only when set.
 */
package cz.talretro.service.vyk.impl;

import cz.talretro.api.StavZauctovani;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.vo.WSLokCiselnik;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.ucto.Stredisko;
import cz.talretro.vo.ucto.Ucet;
import cz.talretro.vo.ucto.Zakazka;
import cz.talretro.vo.vyk.PohybNaUctech;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Business logika pohybu na uctech (formular 24010) a salda (24012): pohyby omezene ucty,
 * protiucty, daty, castkami, symboly, moduly a ucetnimi dimenzemi.
 */
public class PohybyNaUctechBLImpl extends VykazBLImpl<PohybNaUctech> {

    /**
     * Only its getZauctovano value is used; a state whose value is null adds no condition.
     */
    private StavZauctovani stavZauctovani;
    private String[] moduly;
    /**
     * Each pair is handed together to mezi as the lower and upper bound of one range.
     */
    private Calendar datUctoOd, datUctoDo, datVystOd, datVystDo;
    private Ucet[] ucty, protiucty;
    /**
     * The amount bounds are Double rather than double so that an unset bound stays null instead of
     * becoming zero.
     */
    private Double castkaMDOd, castkaMDDo, castkaMDMenOd, castkaMDMenDo;
    private Double castkaDalOd, castkaDalDo, castkaDalMenOd, castkaDalMenDo;
    private Stredisko[] strediska;
    private Zakazka[] zakazky;
    private Adresar[] firmy;
    private String popis, cisloDokladu, varSymbol, parSymbol;
    private Boolean uhrazeno;

    public PohybyNaUctechBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Zrusi vsechny parametry vypisu.
     */
    public void clearParameters() {
        // Every field is reset, including the account sets resolved by vyberUcty, so the next read
        // carries none of the earlier settings.
        stavZauctovani = null;
        moduly = null;
        datUctoOd = datUctoDo = datVystOd = datVystDo = null;
        ucty = protiucty = null;
        castkaMDOd = castkaMDDo = castkaMDMenOd = castkaMDMenDo = null;
        castkaDalOd = castkaDalDo = castkaDalMenOd = castkaDalMenDo = null;
        strediska = null;
        zakazky = null;
        firmy = null;
        popis = cisloDokladu = varSymbol = parSymbol = null;
        uhrazeno = null;
    }

    /**
     * @return moduly dokladu, ktere se uctuji (lokalizovany ciselnik {@code modul})
     */
    public List<WSLokCiselnik> readModuly() throws WSDaoException {
        return readImportableLokCiselnikValues("modul", "modul");
    }

    public void setStavZauctovani(StavZauctovani stavZauctovani) {
        this.stavZauctovani = stavZauctovani;
    }

    public void setFiltrModuly(String[] moduly) {
        this.moduly = moduly;
    }

    public void setFiltrDatumUctovani(Calendar od, Calendar doDne) {
        datUctoOd = od;
        datUctoDo = doDne;
    }

    public void setFiltrDatumVystaveni(Calendar od, Calendar doDne) {
        datVystOd = od;
        datVystDo = doDne;
    }

    /**
     * @param omezeni ucty, na ktere se vypis vzdy omezuje (napr. saldokontni); null = bez omezeni
     */
    public void setFiltrUcty(String filtr, Ucet[] ucty, Ucet[] omezeni) {
        // The resolved account set is stored, not the filter text, so a change to the filter or to
        // omezeni takes effect only after this setter is called again.
        this.ucty = vyberUcty(filtr, ucty, omezeni);
    }

    public void setFiltrProtiucty(String filtr, Ucet[] ucty, Ucet[] omezeni) {
        this.protiucty = vyberUcty(filtr, ucty, omezeni);
    }

    public void setFiltrCastkaMD(Double od, Double doCastky) {
        castkaMDOd = od;
        castkaMDDo = doCastky;
    }

    public void setFiltrCastkaMDMen(Double od, Double doCastky) {
        castkaMDMenOd = od;
        castkaMDMenDo = doCastky;
    }

    public void setFiltrCastkaDal(Double od, Double doCastky) {
        castkaDalOd = od;
        castkaDalDo = doCastky;
    }

    public void setFiltrCastkaDalMen(Double od, Double doCastky) {
        castkaDalMenOd = od;
        castkaDalMenDo = doCastky;
    }

    public void setFiltrStrediska(Stredisko[] strediska) {
        this.strediska = strediska;
    }

    public void setFiltrZakazky(Zakazka[] zakazky) {
        this.zakazky = zakazky;
    }

    public void setFiltrFirmy(Adresar[] firmy) {
        this.firmy = firmy;
    }

    public void setFiltrPopis(String popis) {
        this.popis = popis;
    }

    public void setFiltrCisloDokladu(String cisloDokladu) {
        this.cisloDokladu = cisloDokladu;
    }

    public void setFiltrVarSymbol(String varSymbol) {
        this.varSymbol = varSymbol;
    }

    public void setFiltrParSymbol(String parSymbol) {
        this.parSymbol = parSymbol;
    }

    /**
     * @param uhrazeno true = jen uhrazene, false = jen neuhrazene, null = vse
     */
    public void setFiltrStavUhr(Boolean uhrazeno) {
        this.uhrazeno = uhrazeno;
    }

    @Override
    protected void addParametry(List<WSFilter> f) {
        if (stavZauctovani != null && stavZauctovani.getZauctovano() != null) {
            f.add(WSFilters.eq("zuctovano", stavZauctovani.getZauctovano()));
        }
        if (moduly != null) {
            // Module codes are compared as given; unlike PoSplatnostiBLImpl, no prefix is stripped
            // here.
            f.add(WSFilters.in("modul", Arrays.asList(moduly)));
        }
        f.add(mezi("datUcto", datUctoOd, datUctoDo));
        f.add(mezi("datVyst", datVystOd, datVystDo));
        f.add(in("ucet", ucty));
        f.add(in("protiucet", protiucty));
        f.add(mezi("castkaMD", castkaMDOd, castkaMDDo));
        f.add(mezi("castkaMDMen", castkaMDMenOd, castkaMDMenDo));
        f.add(mezi("castkaDal", castkaDalOd, castkaDalDo));
        f.add(mezi("castkaDalMen", castkaDalMenOd, castkaDalMenDo));
        f.add(in("stredisko", strediska));
        f.add(in("zakazka", zakazky));
        f.add(in("firma", firmy));
        if (popis != null) {
            // The description matches as a contained substring. The document number, variable
            // symbol and par symbol below require exact equality.
            f.add(WSFilters.contains("popis", popis));
        }
        if (cisloDokladu != null) {
            // The document number is compared with the kod field.
            f.add(WSFilters.eq("kod", cisloDokladu));
        }
        if (varSymbol != null) {
            f.add(WSFilters.eq("varSym", varSymbol));
        }
        if (parSymbol != null) {
            f.add(WSFilters.eq("parSym", parSymbol));
        }
        if (uhrazeno != null) {
            f.add(WSFilters.eq("uhrazeno", uhrazeno));
        }
    }
}
