/*
 * Builds a fixed table of the program's forms when the class is initialized and answers lookups by
 * form number or by code. The static block calls f once per form. f expands the short class names
 * with the package prefixes, creates a WSFormInfo and stores that same object in both maps, so
 * each form can be found by id and by code. WSBaseService.createBL reads an entry through
 * getFormInfo and loads the business logic class by its full name, falling back to
 * WSValueObjectBLImpl when that class does not exist. The maps are only written during class
 * initialization, so after it every lookup sees the complete table.
 */
package cz.talretro.service;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Tabulka formulářů programu: číslo formuláře, kód, modul dokladů, value objekt a business logika.
 * Jména tříd se píší bez společných předpon {@code cz.talretro.vo.} a {@code cz.talretro.service.}.
 * Formuláře bez value objektu jen spouštějí akci (přepočty) a slouží přístupovým právům.
 */
public final class WSFormInfoSettings {

    /**
     * Prefix put in front of every non-null value object name. The trailing dot lets a short name
     * such as "adr.Adresar" become "cz.talretro.vo.adr.Adresar" by plain concatenation.
     */
    private static final String VO_PACKAGE = "cz.talretro.vo.";
    /**
     * Prefix put in front of every business logic name without exception, so
     * "impl.WSValueObjectBLImpl" becomes "cz.talretro.service.impl.WSValueObjectBLImpl", the same
     * class WSBaseService uses when a named class is missing.
     */
    private static final String BL_PACKAGE = "cz.talretro.service.";

    // Třídy, které sdílí více formulářů.
    private static final String TYP_DOKL = "dok.TypDokl", TYP_DOKL_BL = "dok.impl.TypDoklBLImpl";
    /**
     * These constants pair a value object with its business logic, so the many forms of different
     * document modules that share them (the type, document and item forms of each module) always
     * get the same pair.
     */
    private static final String DOKL_FAK = "dok.DoklFak", DOKL_FAK_BL = "dok.impl.DoklFakBLImpl";
    private static final String DOKL_INT = "dok.DoklInt", DOKL_INT_BL = "dok.impl.DoklIntBLImpl";
    private static final String DOKL_OBCH = "dok.DoklObch", DOKL_OBCH_BL = "dok.impl.DoklObchBLImpl";
    /**
     * POL_FAK and POL_DOKL are different value objects but both go with POL_DOKL_BL. For example,
     * invoice items (8003) and warehouse movement items (7005) end up with the same business logic
     * class.
     */
    private static final String POL_FAK = "dok.PolFak", POL_DOKL = "dok.PolDokl", POL_DOKL_BL = "dok.impl.PolDoklBLImpl";
    private static final String POL_OBCH = "dok.PolObch", POL_OBCH_BL = "dok.impl.PolObchBLImpl";
    private static final String BSP = "dok.Bsp", BSP_BL = "dok.impl.BspBLImpl";
    private static final String OS_CERT = "w.OsCert", OS_CERT_BL = "w.impl.OsCertBLImpl";
    /**
     * Each form in this table that uses SLUZBA_BL (1014, 1040, 30008, 30057) has no value object,
     * so these entries carry only a business logic class.
     */
    private static final String SLUZBA_BL = "ucto.impl.SluzbaBLImpl";
    /** Obecna business logika evidence, ktera nic dalsiho nepotrebuje. */
    private static final String VO_BL = "impl.WSValueObjectBLImpl";

    /**
     * Index by form number. It is filled only by f, so a number appears at most once.
     */
    private static final Map<Integer, WSFormInfo> BY_ID = new HashMap<>();
    /**
     * Index by code, holding the very same WSFormInfo objects as BY_ID.
     */
    private static final Map<String, WSFormInfo> BY_CODE = new HashMap<>();

    static {
        // Worked example: this entry yields id 100, code "lokCiselnik", no module, value object
        // "cz.talretro.vo.WSLokCiselnik" and business logic
        // "cz.talretro.service.impl.WSLokCiselnikBLImpl". The order of the calls does not affect
        // lookups, because both maps are hash maps; only the uniqueness of ids and codes matters.
        f(100, "lokCiselnik", null, "WSLokCiselnik", "impl.WSLokCiselnikBLImpl");
        // The four certificate forms (1002, 1015, 1018, 1019) differ only in number and code and
        // share one value object and one business logic class.
        f(1002, "certifikat", null, OS_CERT, OS_CERT_BL);
        f(1003, "sazbaDph", null, "nast.SazbaDph", "nast.impl.SazbaDphBLImpl");
        f(1004, "nastaveni", null, "nast.Nastaveni", "nast.impl.NastaveniBLImpl");
        f(1005, "ucetniObdobi", null, "nast.UcetniObdobi", "nast.impl.UcetniObdobiBLImpl");
        // A null value object name stays null in WSFormInfo instead of getting the prefix. That
        // marks a form that only runs an action and serves access rights.
        f(1014, "prepocetSkladu", null, null, SLUZBA_BL);
        f(1015, "certifikatUzivatele", null, OS_CERT, OS_CERT_BL);
        f(1018, "certifikatEet", null, OS_CERT, OS_CERT_BL);
        f(1019, "certifikatFinbricks", null, OS_CERT, OS_CERT_BL);
        f(1029, "priloha", null, "w.PrilohaUcto", "w.impl.PrilohaBLImpl");
        f(1030, "prilohaData", null, "w.PrilohaData", "w.impl.PrilohaDataBLImpl");
        f(1035, "report", null, "w.Report", "w.impl.ReportBLImpl");
        f(1040, "realizacePozadavku", null, null, SLUZBA_BL);
        f(1053, "sablonaMail", null, "w.SablonaMail", "w.impl.SablonaMailBLImpl");
        f(1102, "actDefinice", null, "w.ActDefinice", "w.impl.ActDefiniceBLImpl");
        f(2001, "ucet", null, "ucto.Ucet", "ucto.impl.UcetBLImpl");
        f(2007, "danEvid", null, "ucto.DanEvid", "ucto.impl.DanEvidBLImpl");
        f(2008, "obrat", null, "ucto.Obrat", "ucto.impl.ObratBLImpl");
        f(2010, "typUcOp", null, "ucto.TypUcOp", "ucto.impl.TypUcOpBLImpl");
        f(3102, "sestava", null, "uses.Sestava", "uses.impl.SestavaBLImpl");
        f(3108, "umisteniUctu", null, "uses.UmisteniUctu", "uses.impl.UmisteniUctuBLImpl");
        f(3109, "pricteniRozdilu", null, "uses.PricteniRozdilu", "uses.impl.PricteniRozdiluBLImpl");
        // VO_BL forms get the generic business logic for a plain record list; the value object
        // still comes from the third argument.
        f(4001, "skupFir", null, "adr.SkupFir", VO_BL);
        f(4002, "adresar", null, "adr.Adresar", "adr.impl.AdresarBLImpl");
        f(4003, "kontakt", null, "adr.Kontakt", "adr.impl.KontaktBLImpl");
        f(4010, "adrUdalost", null, "adr.AdrUdalost", "adr.impl.AdrUdalostBLImpl");
        // kontaktView reuses the classes of kontakt (4003). Only its number and code differ, which
        // is enough for the duplicate check in f.
        f(4029, "kontaktView", null, "adr.Kontakt", "adr.impl.KontaktBLImpl");
        f(4101, "smlouva", null, "dok.Smlouva", "dok.impl.SmlouvaBLImpl");
        f(4103, "polSmlouvy", null, "dok.PolSmlouvy", VO_BL);
        f(4104, "polSmlouvyExt", null, "dok.PolSmlouvy", VO_BL);
        f(4105, "smlouvaDodavatelska", null, "dok.Smlouva", "dok.impl.SmlouvaBLImpl");
        f(4106, "polSmlouvyDodavatelske", null, "dok.PolSmlouvy", VO_BL);
        f(4107, "polSmlouvyDodavatelskeExt", null, "dok.PolSmlouvy", VO_BL);
        f(6001, "skupZboz", null, "cen.SkupZboz", "cen.impl.SkupZbozBLImpl");
        f(6002, "cenHlad", null, "cen.CenHlad", VO_BL);
        f(6003, "cenik", null, "cen.Cenik", "cen.impl.CenikBLImpl");
        f(6026, "skupCen", null, "cen.SkupCen", VO_BL);
        f(6045, "stavCen", null, "cen.StavCen", VO_BL);
        f(6046, "typStavCen", null, "cen.TypStavCen", VO_BL);
        // The module column is set only for forms that belong to a document module. Here "SKL"
        // groups the warehouse document type, movement, movement items and warehouse (7001, 7004,
        // 7005, 7020).
        f(7001, "typDoklSkl", "SKL", TYP_DOKL, TYP_DOKL_BL);
        f(7002, "skladKarta", null, "skl.SkladKarta", "skl.impl.SkladKartaBLImpl");
        f(7004, "skladovyPohyb", "SKL", DOKL_INT, DOKL_INT_BL);
        f(7005, "polSkladovehoPohybu", "SKL", POL_DOKL, POL_DOKL_BL);
        f(7010, "vyrobniCislo", null, "skl.VyrobniCislo", VO_BL);
        f(7020, "sklad", "SKL", BSP, BSP_BL);
        f(7025, "inventura", null, "skl.Inventura", "skl.impl.InventuraBLImpl");
        f(7027, "polInventury", null, "skl.PolInventuraView", "skl.impl.PolInventuraBLImpl");
        f(7028, "rezervace", null, "skl.Rezervace", VO_BL);
        f(7029, "rezervaceFirmy", null, "skl.Rezervace", VO_BL);
        f(7030, "rezervaceCeniku", null, "skl.Rezervace", VO_BL);
        f(7040, "stavSkladuKDatu", null, "skl.StavSkladu", "skl.impl.StavSkladuBLImpl");
        f(8001, "typDoklFav", "FAV", TYP_DOKL, TYP_DOKL_BL);
        // Worked example: 8002 gives module "FAV", value object "cz.talretro.vo.dok.DoklFak" and
        // business logic "cz.talretro.service.dok.impl.DoklFakBLImpl". 8013, 8102, 11002 and
        // others get the same classes with another module.
        f(8002, "fakturaVydana", "FAV", DOKL_FAK, DOKL_FAK_BL);
        f(8003, "polFakturyVydane", "FAV", POL_FAK, POL_DOKL_BL);
        f(8013, "prodejka", "PRO", DOKL_FAK, DOKL_FAK_BL);
        f(8014, "polProdejky", "PRO", POL_FAK, POL_DOKL_BL);
        f(8015, "typProdejky", "PRO", TYP_DOKL, TYP_DOKL_BL);
        f(8017, "formaUhradyProdejky", null, "dok.FormaUhrady", "dok.impl.FormaUhradyBLImpl");
        f(8019, "zalohaKOdpoctu", null, "dok.ZalohaKOdpoctu", "dok.impl.ZalohaKOdpoctuBLImpl");
        f(8020, "castkyKOdpoctu", null, "dok.CastkyKOdpoctu", "dok.impl.CastkyKOdpoctuBLImpl");
        f(8021, "doporuceni", null, "dok.Doporuceni", "dok.impl.DoporuceniBLImpl");
        f(8023, "eFakturaStav", null, "dok.EFakturaStav", "dok.impl.EFakturaStavBLImpl");
        f(8101, "typDoklPhl", "PHL", TYP_DOKL, TYP_DOKL_BL);
        f(8102, "pohledavka", "PHL", DOKL_FAK, DOKL_FAK_BL);
        f(8103, "polPohledavky", "PHL", POL_FAK, POL_DOKL_BL);
        f(11001, "typDoklFap", "FAP", TYP_DOKL, TYP_DOKL_BL);
        f(11002, "fakturaPrijata", "FAP", DOKL_FAK, DOKL_FAK_BL);
        f(11003, "polFakturyPrijate", "FAP", POL_FAK, POL_DOKL_BL);
        f(11101, "typDoklZav", "ZAV", TYP_DOKL, TYP_DOKL_BL);
        f(11102, "zavazek", "ZAV", DOKL_FAK, DOKL_FAK_BL);
        f(11103, "polZavazku", "ZAV", POL_FAK, POL_DOKL_BL);
        f(12001, "typDoklInt", "INT", TYP_DOKL, TYP_DOKL_BL);
        f(12002, "interniDoklad", "INT", DOKL_INT, DOKL_INT_BL);
        f(12003, "polInternihoDokladu", "INT", POL_DOKL, POL_DOKL_BL);
        f(13001, "typDoklBan", "BAN", TYP_DOKL, TYP_DOKL_BL);
        f(13002, "banka", "BAN", DOKL_INT, DOKL_INT_BL);
        f(13003, "polBanky", "BAN", POL_DOKL, POL_DOKL_BL);
        f(13008, "bankovniKniha", "BAN", DOKL_INT, DOKL_INT_BL);
        f(13020, "bankovniUcet", "BAN", BSP, BSP_BL);
        f(13021, "elBanFormat", null, "dok.ElBanFormat", VO_BL);
        f(14001, "typDoklPok", "POK", TYP_DOKL, TYP_DOKL_BL);
        f(14002, "pokladniPohyb", "POK", DOKL_INT, DOKL_INT_BL);
        f(14003, "polPokladnihoPohybu", "POK", POL_DOKL, POL_DOKL_BL);
        f(14006, "radaPok", "POK", "dok.Rada", "dok.impl.RadaBLImpl");
        f(14009, "pokladniKniha", "POK", DOKL_INT, DOKL_INT_BL);
        f(14020, "pokladna", "POK", BSP, BSP_BL);
        f(15010, "stavDoklObch", null, "dok.StavDoklObchCis", "dok.impl.StavDoklObchCisBLImpl");
        f(15101, "typDoklNav", "NAV", TYP_DOKL, TYP_DOKL_BL);
        f(15102, "nabidkaVydana", "NAV", DOKL_OBCH, DOKL_OBCH_BL);
        f(15103, "polNabidkyVydane", "NAV", POL_OBCH, POL_OBCH_BL);
        f(15201, "typDoklNap", "NAP", TYP_DOKL, TYP_DOKL_BL);
        f(15202, "nabidkaPrijata", "NAP", DOKL_OBCH, DOKL_OBCH_BL);
        f(15203, "polNabidkyPrijate", "NAP", POL_OBCH, POL_OBCH_BL);
        f(15301, "typDoklPpv", "PPV", TYP_DOKL, TYP_DOKL_BL);
        f(15302, "poptavkaVydana", "PPV", DOKL_OBCH, DOKL_OBCH_BL);
        f(15303, "polPoptavkyVydane", "PPV", POL_OBCH, POL_OBCH_BL);
        f(15401, "typDoklPpp", "PPP", TYP_DOKL, TYP_DOKL_BL);
        f(15402, "poptavkaPrijata", "PPP", DOKL_OBCH, DOKL_OBCH_BL);
        f(15403, "polPoptavkyPrijate", "PPP", POL_OBCH, POL_OBCH_BL);
        f(15501, "typDoklObp", "OBP", TYP_DOKL, TYP_DOKL_BL);
        f(15502, "objednavkaPrijata", "OBP", DOKL_OBCH, DOKL_OBCH_BL);
        f(15503, "polObjednavkyPrijate", "OBP", POL_OBCH, POL_OBCH_BL);
        f(15601, "typDoklObv", "OBV", TYP_DOKL, TYP_DOKL_BL);
        f(15602, "objednavkaVydana", "OBV", DOKL_OBCH, DOKL_OBCH_BL);
        f(15603, "polObjednavkyVydane", "OBV", POL_OBCH, POL_OBCH_BL);
        f(16001, "typDoklZap", "ZAP", TYP_DOKL, TYP_DOKL_BL);
        f(16002, "vzajemnyZapocet", "ZAP", DOKL_INT, DOKL_INT_BL);
        f(17002, "uplatneniDanePohl", "TXP", DOKL_FAK, DOKL_FAK_BL);
        f(17003, "polUplatneniDanePohl", "TXP", POL_FAK, POL_DOKL_BL);
        f(17102, "uplatneniDaneZav", "TXZ", DOKL_FAK, DOKL_FAK_BL);
        f(17103, "polUplatneniDaneZav", "TXZ", POL_FAK, POL_DOKL_BL);
        f(20001, "stredisko", null, "ucto.Stredisko", "ucto.impl.StrediskoBLImpl");
        f(20002, "zakazka", null, "ucto.Zakazka", VO_BL);
        f(20004, "stat", null, "adr.Stat", "adr.impl.StatBLImpl");
        f(20005, "mena", null, "ucto.Mena", VO_BL);
        f(20008, "psc", null, "adr.Psc", VO_BL);
        f(20013, "cinnost", null, "ucto.Cinnost", VO_BL);
        f(20019, "kurz", null, "ucto.Kurz", "ucto.impl.KurzBLImpl");
        f(20024, "uzivatel", null, "w.Uzivatel", "w.impl.UzivatelBLImpl");
        f(20025, "clenDph", null, "ucto.ClenDph", VO_BL);
        f(20026, "clenKonVykDph", null, "ucto.ClenKonVykDph", VO_BL);
        f(20027, "vybKlic", null, "w.VybKlic", VO_BL);
        f(20029, "role", null, "w.Role", "w.impl.RoleBLImpl");
        f(20030, "pristPravo", null, "w.PristPravo", VO_BL);
        f(20033, "formaUhradyCis", null, "dok.FormaUhradyCis", "dok.impl.FormaUhradyCisBLImpl");
        f(20036, "formaUhrady", null, "dok.FormaUhrady", "dok.impl.FormaUhradyBLImpl");
        f(23005, "prikazKUhrade", null, "eban.Prikaz", "eban.impl.PrikazBLImpl");
        // The same document classes also appear with a null module, as here, so the module and the
        // classes vary independently.
        f(23007, "dokladKPrikazu", null, DOKL_FAK, DOKL_FAK_BL);
        f(23015, "prikazKInkasu", null, "eban.Prikaz", "eban.impl.PrikazBLImpl");
        f(23016, "polPrikazuKInkasu", null, "eban.PolPrikazu", VO_BL);
        f(24001, "ucetniDenik", null, "vyk.UcetniDenik", "vyk.impl.UcetniDenikBLImpl");
        f(24002, "ucetniDenikZjednoduseny", null, "vyk.UcetniDenik", "vyk.impl.UcetniDenikZjednodusenyBLImpl");
        f(24003, "obratovaPredvaha", null, "vyk.ObratovaPredvaha", "vyk.impl.ObratovaPredvahaBLImpl");
        f(24004, "hlavniKniha", null, "vyk.ObratovaPredvaha", "vyk.impl.ObratovaPredvahaBLImpl");
        f(24005, "stavUctu", null, "vyk.StavUctu", "vyk.impl.StavyUctuBLImpl");
        f(24006, "rozvahaPoUctech", null, "vyk.StavUctu", "vyk.impl.StavyUctuBLImpl");
        f(24007, "vysledovkaPoUctech", null, "vyk.StavUctu", "vyk.impl.StavyUctuBLImpl");
        f(24008, "vykazHospodareni", null, "vyk.StavUctu", "vyk.impl.StavyUctuBLImpl");
        f(24010, "pohybNaUctech", null, "vyk.PohybNaUctech", "vyk.impl.PohybyNaUctechBLImpl");
        f(24011, "priznaniDph", null, "vyk.PriznaniDphInfo", "vyk.impl.PriznaniDphBLImpl");
        f(24012, "saldo", null, "vyk.PohybNaUctech", "vyk.impl.PohybyNaUctechBLImpl");
        f(24013, "saldoKDatu", null, "vyk.SaldoKDatu", "vyk.impl.SaldoKdatuBLImpl");
        f(24020, "analyzaNakupu", null, "vyk.PrehledPolozekFaktur", "vyk.impl.PrehledPolozekFakturBLImpl");
        f(24021, "analyzaProdeje", null, "vyk.PrehledPolozekFaktur", "vyk.impl.PrehledPolozekFakturBLImpl");
        f(24022, "analyzaZakazky", null, "vyk.AnalyzaZakazky", "vyk.impl.AnalyzaZakazkyBLImpl");
        f(24028, "souhrnneHlaseniDph", null, "vyk.SouhrnneHlaseni", "vyk.impl.SouhrnneHlaseniBLImpl");
        f(24029, "souhrnneHlaseni", null, "vyk.SouhrnneHlaseni", "vyk.impl.SouhrnneHlaseniBLImpl");
        f(24030, "danovaEvidence", null, "vyk.DanovaEvidence", "vyk.impl.DanovaEvidenceBLImpl");
        f(24031, "poSplatnosti", null, "vyk.PoSplatnosti", "vyk.impl.PoSplatnostiBLImpl");
        f(24032, "neuhrazenePoSplatnosti", null, "vyk.PoSplatnosti", "vyk.impl.NeuhrazenePoSplatnostiBLImpl");
        f(24033, "neuhrazenePoSplatnosti2", null, "vyk.PoSplatnosti", "vyk.impl.NeuhrazenePoSplatnosti2BLImpl");
        f(24035, "obratPolozkaView", null, "vyk.ObratPolozkaView", "vyk.impl.ObratPolozkaViewBLImpl");
        f(24042, "doklFakUhr", null, "vyk.DoklFakUhr", "vyk.impl.DoklFakUhrBLImpl");
        f(24051, "cenyView", null, "vyk.AllCenyView", "vyk.impl.CenyViewBLImpl");
        f(24061, "radekPriznaniDph", null, "ucto.RadekPriznaniDph", VO_BL);
        f(24080, "konVykDph", null, "vyk.KonVykDph", "vyk.impl.KonVykDphBLImpl");
        f(24084, "kontrolniHlaseni", null, "vyk.KonVykDphInfo", "vyk.impl.KonVykDphBLImpl");
        f(24090, "vazebniDoklad", null, "vyk.VazebniDoklad", "vyk.impl.VazebniDokladBLImpl");
        f(24094, "priznaniDanePo", null, "vyk.PriznaniPoInfo", "uses.impl.SestavaBLImpl");
        f(30003, "vazbaDokl", null, "dok.VazbaDokl", "dok.impl.VazbaDoklBLImpl");
        f(30004, "doklFakNeuhrazene", null, DOKL_FAK, DOKL_FAK_BL);
        f(30005, "doklIntNeuhrazene", null, DOKL_INT, DOKL_INT_BL);
        f(30006, "typDokl", null, TYP_DOKL, TYP_DOKL_BL);
        f(30007, "rada", null, "dok.Rada", "dok.impl.RadaBLImpl");
        f(30008, "prepocetObratu", null, null, SLUZBA_BL);
        f(30012, "strom", null, "w.Strom", "w.impl.StromBLImpl");
        f(30015, "dokladKUhrade", null, DOKL_FAK, DOKL_FAK_BL);
        f(30016, "autoTisk", null, "dok.AutoTisk", "dok.impl.AutoTiskBLImpl");
        f(30017, "filtr", null, "w.Filtr", VO_BL);
        f(30018, "dotaz", null, "w.Dotaz", "w.impl.DotazBLImpl");
        f(30019, "dotazParam", null, "w.DotazParam", "w.impl.DotazParamBLImpl");
        f(30021, "dotazView", null, "w.Dotaz", "vyk.impl.DotazViewBLImpl");
        f(30022, "bsp", null, BSP, BSP_BL);
        // vazbaTyp, like zamek and zurnal further down, has its own business logic class but no
        // value object.
        f(30027, "vazbaTyp", null, null, "w.impl.VazbaTypBLImpl");
        f(30028, "vazba", null, "w.Vazba", "w.impl.VazbaBLImpl");
        f(30029, "vazbaView", null, "vyk.VazbaView", "vyk.impl.VazbaViewBLImpl");
        f(30032, "customButton", null, "w.CustomButton", "w.impl.CustomButtonBLImpl");
        f(30033, "dashboardPanel", null, "w.DashboardPanel", "w.impl.DashboardPanelBLImpl");
        f(30038, "integrace", null, "w.Integrace", "w.impl.IntegraceBLImpl");
        f(30039, "doplnek", null, "w.Doplnek", "w.impl.DoplnekBLImpl");
        f(30040, "eetKomunikace", null, "w.EetKomunikace", VO_BL);
        f(30041, "text", null, "w.Text", VO_BL);
        f(30042, "parametr", null, "w.Parametr", VO_BL);
        f(30051, "typDoklIntParovani", null, TYP_DOKL, TYP_DOKL_BL);
        f(30053, "parovaniUhrad", null, DOKL_INT, DOKL_INT_BL);
        f(30054, "doklFakBezModulu", null, DOKL_FAK, DOKL_FAK_BL);
        f(30057, "prepocetDanEvid", null, null, SLUZBA_BL);
        f(30058, "xslt", null, "w.Xslt", VO_BL);
        f(30060, "dotazZmenyView", null, "w.Dotaz", "vyk.impl.DotazViewBLImpl");
        f(30061, "bspPreceneni", null, BSP, BSP_BL);
        f(30063, "priznaniKonVykDph", null, "ucto.PriznaniKonVykDph", "ucto.impl.PriznaniKonVykDphBLImpl");
        f(30076, "tempObject", null, "w.TempObject", "w.impl.TempObjectBLImpl");
        f(30081, "automatizace", null, "w.Automation", "w.impl.AutomationBLImpl");
        f(30082, "apiToken", null, "w.ApiToken", "w.impl.ApiTokenBLImpl");
        f(30084, "apiTokenEndpoint", null, "w.ApiTokenEndpoint", VO_BL);
        // 30083 follows 30084 in the source. That has no effect, because neither map keeps
        // insertion order.
        f(30083, "automatizaceTyp", null, "w.AutomationType", VO_BL);
        f(30088, "eFakturace", null, "w.EInvoicing", VO_BL);
        f(30089, "eFakturaKImportu", null, "w.EFakturaKImportu", "w.impl.EFakturaKImportuBLImpl");
        f(30100, "zamek", null, null, "w.impl.ZamekBLImpl");
        f(30101, "zurnal", null, null, "w.impl.ZurnalBLImpl");
        f(57006, "leasingAktualizace", null, "maj.Leasing", "maj.impl.LeasingBLImpl");
        // This form shares AdrUdalostBLImpl with adrUdalost (4010) but uses a different value
        // object class.
        f(57131, "adrUdalostMaj", null, "adr.AdrUdalostMaj", "adr.impl.AdrUdalostBLImpl");
        f(58102, "osoba", null, "mzdy.Osoba", "mzdy.impl.OsobaBLImpl");
        f(58104, "osobaBlizka", null, "mzdy.OsobaBlizka", VO_BL);
        f(58105, "osobaBlizkaHlav", null, "mzdy.OsobaHlav", VO_BL);
        f(58106, "dite", null, "mzdy.Dite", VO_BL);
        f(58113, "pracPom", null, "mzdy.PracPom", "mzdy.impl.PracPomBLImpl");
        f(58117, "mzdSloz", null, "mzdy.MzdSloz", "mzdy.impl.MzdSlozBLImpl");
        f(58120, "aktualMzdy", null, "mzdy.AktualMzdy", "mzdy.impl.AktualMzdyBLImpl");
        f(58128, "pracPomView", null, "mzdy.PracPomView", "mzdy.impl.PracPomViewBLImpl");
        f(58130, "prehledZamestnancu", null, "mzdy.PrehledZamestnancu", "mzdy.impl.PrehledZamestnancuBLImpl");
        // The business logic and the value object need not come from the same package. The full
        // names are kept exactly as f builds them, and the classes are loaded only later by
        // whoever needs them.
        f(58938, "jmhz", null, "reports.jmhz.JmhzVykaz", "mzdy.impl.HlavPodaniJmhzBLImpl");
        f(58939, "hlavPodaniJmhz", null, "mzdy.HlavPodaniJmhz", "mzdy.impl.HlavPodaniJmhzBLImpl");
        f(58940, "polPodaniJmhz", null, "mzdy.PolPodaniJmhz", VO_BL);
        f(58943, "regzec", null, "reports.CsszRegzec", "mzdy.impl.OsobaBLImpl");
        f(66001, "ucel", null, "w.Ucel", "w.impl.UcelBLImpl");
    }

    /**
     * The class has only static members; the private constructor keeps it from being instantiated.
     */
    private WSFormInfoSettings() {
    }

    /**
     * Registers one form. vo may be null. bl always gets the cz.talretro.service prefix but need
     * not name an existing class, because WSBaseService falls back to the generic business logic
     * on ClassNotFoundException.
     */
    private static void f(int id, String code, String modul, String vo, String bl) {
        WSFormInfo info = new WSFormInfo(id, code, modul, vo == null ? null : VO_PACKAGE + vo, BL_PACKAGE + bl);
        // Both maps are written before the check, and the || stops at the first collision, so a
        // duplicate id leaves the code map unchanged. Any duplicate throws from the static
        // initializer; the JVM reports this as ExceptionInInitializerError and the class stays
        // unusable. For example, reusing number 4002 with a new code fails on BY_ID, and reusing
        // code "adresar" with a new number fails on BY_CODE.
        if (BY_ID.put(id, info) != null || BY_CODE.put(code, info) != null) {
            throw new IllegalStateException("Duplicitni formular " + id + " / " + code);
        }
    }

    /**
     * Formulář podle čísla; null, když takový formulář není.
     */
    public static WSFormInfo getFormInfo(int formId) {
        // An unknown number gives null, which WSBaseService.createBL turns into an
        // IllegalArgumentException.
        return BY_ID.get(formId);
    }

    /**
     * Formulář podle kódu; null, když takový formulář není.
     */
    public static WSFormInfo getFormInfoByCode(String code) {
        // Codes are case-sensitive map keys: "adresar" finds form 4002, while "Adresar" finds
        // nothing and returns null.
        return BY_CODE.get(code);
    }

    /**
     * Všechny formuláře programu.
     */
    public static Collection<WSFormInfo> getFormInfos() {
        // Read-only view of BY_ID's values. Its iteration order is the hash map's, not the order
        // of the table above, and callers cannot add or remove forms through it.
        return Collections.unmodifiableCollection(BY_ID.values());
    }
}
