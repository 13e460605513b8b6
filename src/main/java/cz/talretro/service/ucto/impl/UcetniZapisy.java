package cz.talretro.service.ucto.impl;

import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.dok.DokladAbstract;
import cz.talretro.vo.ucto.Ucet;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.Calendar;

import org.hibernate.Session;

/**
 * Zapisy ucetniho deniku (tabulka {@code uucetnizapis} skriptu {@code ucetnictvi.sql}): zapis
 * castky mezi ucty MD a Dal a smazani zapisu. Zapis s obema ucty je zauctovany; obraty uctu
 * (tabulka {@code uobraty}) z nich udrzuje databaze.
 */
public final class UcetniZapisy {

    /**
     * Twenty placeholders in column order; the hodnoty array in vloz must match them position by
     * position.
     */
    private static final String VLOZ = "insert into uucetnizapis (iddoklfak, iddoklint, modul, kod, popis, datucto,"
            + " datvyst, varsym, parsym, idmducet, iddalucet, sumcelkem, sumcelkemmen, idmeny, idstred, idzakazky,"
            + " idcinnost, idfirmy, zuctovano, uhrazeno) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private UcetniZapisy() {
    }

    /**
     * @param doklad doklad, jehoz zapis je (s dokladem se nahradi a smaze); {@code null} u zapisu
     *            bez dokladu (uzaverka, otevreni, preceneni)
     * @param udaje doklad, jehoz popis, symboly, firmu, menu a ucetni dimenze zapis nese
     * @param kod cislo dokladu zapisu; {@code null} = cislo dokladu {@code udaje}
     */
    public static void vloz(Session session, DokladAbstract doklad, DokladAbstract udaje, String modul, String kod,
            Calendar datum, Ucet md, Ucet dal, double castka, double castkaMen) {
        // At most one of iddoklfak and iddoklint is set, chosen by the document type;
        // smazBezDokladu treats rows with both null as entries without a document. An explicit kod
        // wins over the code of udaje. zuctovano is true only when both MD and Dal are given.
        Object[] hodnoty = {doklad instanceof DoklFak ? doklad.getId() : null,
                doklad instanceof DoklInt ? doklad.getId() : null, modul,
                kod != null || udaje == null ? kod : udaje.getKod(), udaje == null ? null : udaje.getPopis(),
                new Date(datum.getTimeInMillis()),
                udaje == null || udaje.getDatVyst() == null ? null : new Date(udaje.getDatVyst().getTimeInMillis()),
                varSym(udaje), parSym(udaje), id(md), id(dal), castka, castkaMen,
                udaje == null ? null : id(udaje.getMena()), udaje == null ? null : id(udaje.getStredisko()),
                udaje == null ? null : id(udaje.getZakazka()), udaje == null ? null : id(udaje.getCinnost()),
                udaje == null ? null : id(udaje.getFirma()), md != null && dal != null, uhrazeno(udaje)};
        // The insert goes through plain JDBC on the session's own connection, bypassing the entity
        // layer.
        session.doWork(c -> {
            try (PreparedStatement ps = c.prepareStatement(VLOZ)) {
                for (int i = 0; i < hodnoty.length; i++) {
                    ps.setObject(i + 1, hodnoty[i]);
                }
                ps.executeUpdate();
            }
        });
    }

    /**
     * Smaze zapisy dokladu (fakturacniho nebo interniho) a nastavi mu stav zauctovani.
     */
    public static void smaz(Session session, DokladAbstract doklad, boolean zuctovano) {
        // Other document types have no diary entries here; they are left untouched, including
        // their zuctovano flag.
        if (!(doklad instanceof DoklFak) && !(doklad instanceof DoklInt)) {
            return;
        }
        String tabulka = doklad instanceof DoklFak ? "doklfak" : "doklint";
        // The entity flag is set alongside the row, so the in-memory document agrees with the
        // updated table.
        doklad.setZuctovano(zuctovano);
        session.doWork(c -> {
            // tabulka is only doklfak or doklint. That gives the columns iddoklfak/iddoklint and
            // the tables ddoklfak/ddoklint.
            try (PreparedStatement ps = c.prepareStatement("delete from uucetnizapis where id" + tabulka + " = ?");
                 PreparedStatement stav = c.prepareStatement("update d" + tabulka + " set zuctovano = ? where id" + tabulka + " = ?")) {
                ps.setInt(1, doklad.getId());
                ps.executeUpdate();
                stav.setBoolean(1, zuctovano);
                stav.setInt(2, doklad.getId());
                stav.executeUpdate();
            }
        });
    }

    /**
     * Smaze zapisy bez dokladu dne v modulech (predchozi uzaverku obdobi).
     */
    public static void smazBezDokladu(Session session, Calendar datum, String... moduly) {
        session.doWork(c -> {
            // Only entries without a document, on exactly that accounting date, in one of the
            // modules are deleted. any (?) takes the module list as one SQL array, so an empty
            // list deletes nothing.
            try (PreparedStatement ps = c.prepareStatement("delete from uucetnizapis where iddoklfak is null"
                    + " and iddoklint is null and datucto = ? and modul = any (?)")) {
                ps.setDate(1, new Date(datum.getTimeInMillis()));
                ps.setArray(2, c.createArrayOf("varchar", moduly));
                ps.executeUpdate();
            }
        });
    }

    /**
     * @return parovaci symbol dokladu: variabilni symbol, jinak cislo dokladu
     */
    public static String parSym(DokladAbstract doklad) {
        String varSym = varSym(doklad);
        // An empty variable symbol counts as missing, so the document code is used instead. A null
        // document gives null.
        return varSym != null && !varSym.isEmpty() ? varSym : doklad == null ? null : doklad.getKod();
    }

    private static String varSym(DokladAbstract doklad) {
        return doklad instanceof DoklFak ? ((DoklFak) doklad).getVarSym()
                : doklad instanceof DoklInt ? ((DoklInt) doklad).getVarSym() : null;
    }

    private static boolean uhrazeno(DokladAbstract doklad) {
        // For internal documents, paid means paired. For invoices, paid means a payment state
        // starting with stavUhr.uhrazeno. String.valueOf keeps a null state from throwing.
        return doklad instanceof DoklInt ? ((DoklInt) doklad).isSparovano() : doklad instanceof DoklFak
                && String.valueOf(((DoklFak) doklad).getStavUhrK()).startsWith("stavUhr.uhrazeno");
    }

    private static Integer id(WSValueObject vo) {
        return vo == null ? null : vo.getId();
    }
}
