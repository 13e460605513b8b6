package cz.talretro.service.importer.actions;

import java.util.Calendar;

import cz.talretro.service.WSBusinessException;
import cz.talretro.service.dok.impl.DoklFakBLImpl;
import cz.talretro.service.dok.impl.DoklIntBLImpl;
import cz.talretro.service.dok.impl.parovani.ParovaniUhradHelper;
import cz.talretro.service.dok.impl.parovani.ParovaniUhradParams;
import cz.talretro.service.dok.impl.parovani.ZbytekParovani;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.util.WSMath;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;
import cz.talretro.vo.dok.HotovostniUhrada;
import cz.talretro.vo.dok.Rada;
import cz.talretro.vo.dok.TypDokl;

/**
 * Hotovostni uhrada faktury: pokladni doklad v pokladne (smer pohybu faktury, castka
 * v mene faktury) a jeho sparovani s fakturou.
 */
public final class HotovostniUhradaXmlHelper {

    /** Formular pokladnich dokladu. */
    private static final int FORM_POKLADNA = 14002;

    private HotovostniUhradaXmlHelper() {
    }

    /**
     * Pripravi uhradu; doklad vznikne a sparuje se az jejim provedenim.
     *
     * @param kod cislo pokladniho dokladu; {@code null} = dalsi cislo rady
     * @param popis popis pokladniho dokladu; {@code null} = podle faktury
     * @param kurzKDatuUhrady kurz se nezadava (plati kurz faktury), jinak plati {@code kurz}
     * @param zbytekZauctovat castku faktury, kterou uhrada neuhradi, zauctovat (faktura bude uhrazena)
     */
    public static HotovostniUhrada createHotovostniUhrada(DoklFakBLImpl doklFakBL, String kod, String popis,
            DoklFak faktura, Bsp pokladna, TypDokl typDokl, Rada rada, double castka, Calendar datumUhrady,
            boolean kurzKDatuUhrady, double kurz, double kurzMnozstvi, boolean zbytekZauctovat) {
        // Nothing is written here. When the payment is carried out, proved runs inside
        // doBusinessTask, and its result is the id of the new cash document.
        return new HotovostniUhrada(faktura, pokladna, typDokl, rada, castka, datumUhrady, kurzKDatuUhrady, kurz,
                kurzMnozstvi, u -> doklFakBL.doBusinessTask(() -> proved(doklFakBL, kod, popis, u, zbytekZauctovat)));
    }

    private static int proved(DoklFakBLImpl doklFakBL, String kod, String popis, HotovostniUhrada u,
            boolean zbytekZauctovat) throws WSBusinessException {
        DoklFak f = u.getFaktura();
        // Zero and negative amounts are refused before any record is created.
        if (u.getCastka() <= 0) {
            throw new WSBusinessException(doklFakBL.getMessage("hotovUhrCastkaMala", "Zvolená částka musí být větší než 0."));
        }
        // The remainder is compared in absolute value, so a remainder of -500 on a credit note
        // accepts up to 500. Unlike Sparovani.go, there is no 0.005 tolerance here.
        double zbyva = Math.abs(ParovaniUhradHelper.getZbyvaUhradit(f));
        if (u.getCastka() > zbyva) {
            throw new WSBusinessException(doklFakBL.getMessage("hotovUhrCastkaVelka", "Zvolená částka nesmí být větší než %p.", zbyva));
        }
        DoklIntBLImpl pokBL = (DoklIntBLImpl) doklFakBL.getVoBL(FORM_POKLADNA);
        DoklInt dokl = pokBL.newVoInstance();
        WSValueObjectBLImpl<DoklInt>.VoAccessor d = pokBL.new VoAccessor();
        d.setValue(dokl, "modul", "POK");
        d.setValue(dokl, "typDokl", u.getTypDokl());
        // The movement type is copied from the invoice, so the cash document moves in the
        // invoice's direction.
        d.setValue(dokl, "typPohybuK", f.getTypPohybuK());
        d.setValue(dokl, "bsp", u.getPokladna());
        d.setValue(dokl, "firma", f.getFirma());
        d.setValue(dokl, "mena", f.getMena());
        d.setValue(dokl, "datVyst", u.getDatumUhrady() != null ? u.getDatumUhrady() : Calendar.getInstance());
        d.setValue(dokl, "sumCelkem", u.getCastka());
        // A number is drawn from the series only when kod is null, so an explicit kod leaves the
        // series counter untouched.
        d.setValue(dokl, "kod", kod != null ? kod : pokBL.pridelKod(u.getRada()));
        if (popis != null) {
            d.setValue(dokl, "popis", popis);
        }
        // The document must be saved before pairing, because the link stores its id.
        pokBL.update(dokl);
        // The whole payment amount is paired. The remainder rule decides whether the rest of the
        // invoice is booked off.
        new ParovaniUhradXmlHelper.Sparovani(pokBL, new ParovaniUhradParams(new ParovaniUhradParams.ParDoklFak(f,
                ParovaniUhradHelper.getJeDobropis(dokl, f)), dokl, WSMath.bd(u.getCastka()),
                zbytekZauctovat ? ZbytekParovani.castecnaUhradaNeboZauctovat : ZbytekParovani.castecnaUhradaNeboIgnorovat))
                .go();
        return dokl.getId();
    }
}
