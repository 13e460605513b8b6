package cz.talretro.service.w.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSValidationException;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.w.Priloha;
import cz.talretro.vo.w.PrilohaData;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Business logika priloh (formular 1029). Priloha patri objektu jine evidence pres vazbu na jeho
 * tridu ({@link #getPropertyPrilohaFor(Class)}); obsah souboru je v datech prilohy (formular
 * 1030), u obrazku i s nahledem.
 *
 * @param <T> trida prilohy
 */
public class PrilohaBLImpl<T extends Priloha> extends UctoBLImpl<T> {

    /** Nejvetsi rozmer nahledu ulozeneho s prilohou. */
    private static final int PREVIEW_SIZE = 150;

    public PrilohaBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return vlastnost prilohy, ktera odkazuje na objekt tridy {@code voClass}
     * @throws IllegalArgumentException kdyz priloha na tridu neodkazuje
     */
    public String getPropertyPrilohaFor(Class<? extends WSValueObject> voClass) {
        for (String property : getAllProperties()) {
            Class<?> fk = getFkPropertyVoClazz(property);
            // Returns the first matching property in the order given by getAllProperties. A
            // property typed as a superclass also matches subclasses.
            if (fk != null && fk.isAssignableFrom(voClass)) {
                return property;
            }
        }
        throw new IllegalArgumentException("Priloha neodkazuje na " + voClass.getSimpleName());
    }

    /**
     * @return prilohy objektu, ktere maji ulozena data (ne odkazy), podle id
     */
    public List<Priloha> readPrilohyProExport(WSValueObject parent) throws WSDaoException {
        List<Priloha> prilohy = new ArrayList<>();
        for (T p : readTO(WSFilters.and(WSFilters.eq(getPropertyPrilohaFor(parent.getVoClass()), parent),
                WSFilters.isNull("link")))) {
            prilohy.add(p);
        }
        // Sorted by id, so the export order does not depend on the order the query returns rows.
        prilohy.sort((a, b) -> Integer.compare(a.getId(), b.getId()));
        return prilohy;
    }

    /**
     * @param relationName vlastnost prilohy s objektem
     * @param relationId id objektu
     * @param typK typ prilohy
     * @return prvni priloha objektu daneho typu (v nastavenem razeni); {@code null}, kdyz zadna
     */
    public T findAttachmentForRelation(String relationName, int relationId, String typK) throws WSDaoException {
        return findFirstTO(WSFilters.and(WSFilters.eq(relationName + ".id", relationId), WSFilters.eq("typK", typK)));
    }

    /**
     * @return obsah souboru prilohy
     */
    public byte[] getPrilohaData(Priloha priloha) throws WSBusinessException {
        try {
            // Form 1030 is the attachment data form; its logic must be PrilohaDataBLImpl.
            return ((PrilohaDataBLImpl) getVoBL(1030)).getDataAsByteArray(priloha.getData());
        } catch (IOException e) {
            throw new WSBusinessException(e);
        }
    }

    /**
     * @param w nejvetsi sirka; s {@code h = null} i vyska
     * @param h nejvetsi vyska; s {@code w = null} i sirka
     * @return obrazek prilohy zmenseny do rozmeru (PNG); bez rozmeru ulozeny nahled;
     *         {@code null}, kdyz priloha neni obrazek
     */
    public byte[] getThumbnailData(Priloha priloha, Integer w, Integer h) throws IOException, WSBusinessException {
        if (w == null && h == null) {
            // This may be null when the attachment was stored without a preview, for example when
            // it is not an image.
            return priloha.getPreview();
        }
        // ImageIO.read returns null when no reader recognises the bytes, which includes empty
        // content.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(getPrilohaData(priloha)));
        if (image == null) {
            return null;
        }
        // With only one dimension given, the box is square: w = 200, h = null fits the image into
        // 200 x 200.
        return encode(scale(image, w != null ? w : h, h != null ? h : w));
    }

    /**
     * @param vychozi volba uzivatele
     * @return prilohu lze prilozit k objektu: objekt je a je ulozeny; pak plati volba uzivatele
     */
    public boolean prikladatPrilohu(WSValueObject parent, boolean vychozi) {
        return parent != null && parent.isPersistent() && vychozi;
    }

    /**
     * Zalozi prilohu ze souboru: nazev, typ obsahu (neni-li dan, odhadne se podle nazvu), data,
     * velikost, u obrazku nahled a pomer stran; prihlaseny uzivatel je autor.
     *
     * @param prilozit priloha se odkaze na objekt {@code parent}
     * @param parentVoBL business logika objektu (jen pro kontrolu, ze objekt patri jeji evidenci)
     * @param temporary docasna priloha (bez objektu)
     * @throws WSValidationException kdyz priloha k objektu patrit nemuze
     */
    @SuppressWarnings("unchecked")
    public T createPrilohaWithMetadata(String cesta, WSValueObject parent, boolean prilozit, Object parentVoBL,
            String fileName, String contentType, boolean temporary) throws WSBusinessException, IOException {
        // This is checked before the file is read, so nothing is stored for a rejected attachment.
        if (prilozit && !temporary && parent == null) {
            throw new WSValidationException(null, getMessage("prilohaJenJakoSoucastObjektu",
                    "Přílohu lze založit pouze jako součást existujícího objektu."));
        }
        T priloha = newVoInstance();
        fill(priloha, Files.readAllBytes(Paths.get(cesta)), fileName, contentType, temporary);
        // Same condition as the check above, so parent is not null here.
        if (prilozit && !temporary) {
            ((VoAccessor) createAccessor()).setValue(priloha, getPropertyPrilohaFor(parent.getVoClass()), parent);
        }
        save(priloha);
        return priloha;
    }

    /**
     * Ulozi prilohu nastaveni firmy (logo, podpis a razitko) s daty ze souboru.
     *
     * @param nahradit predchozi priloha nastaveni stejneho typu se smaze
     */
    @SuppressWarnings("unchecked")
    public void createPrilohaNastaveni(String cesta, int nastaveniId, Priloha priloha, String contentType,
            String typK, boolean nahradit) throws WSBusinessException, IOException {
        // The file is read before the task starts, so an unreadable file fails before the previous
        // attachment is deleted.
        byte[] data = Files.readAllBytes(Paths.get(cesta));
        doBusinessTask(() -> {
            if (nahradit) {
                // The previous attachment is deleted inside the same business task as saving the
                // new one.
                deletePrilohaNastaveni(nastaveniId, typK);
            }
            priloha.setTypK(typK);
            if (contentType != null) {
                priloha.setContentType(contentType);
            }
            // The size is taken from the bytes actually read, not from the attachment passed in.
            priloha.setDataSize(data.length);
            priloha.setData(newData(data, priloha.getContentType(), false));
            ((VoAccessor) createAccessor()).setValue((T) priloha, "nastaveni", getVoBL(1004).findByPkStrict(nastaveniId));
            save((T) priloha);
            return null;
        });
    }

    /**
     * @return priloha nastaveni daneho typu; {@code null}, kdyz neni
     */
    public Priloha findPrilohaKNastaveni(int nastaveniId, String typK) throws WSDaoException {
        return findFirstTO(WSFilters.and(WSFilters.eq("nastaveni.id", nastaveniId), WSFilters.eq("typK", typK)));
    }

    /**
     * Smaze prilohy nastaveni daneho typu.
     */
    public void deletePrilohaNastaveni(int nastaveniId, String typK) throws WSDaoException {
        try {
            doBusinessTask(() -> {
                for (T p : readTO(WSFilters.and(WSFilters.eq("nastaveni.id", nastaveniId), WSFilters.eq("typK", typK)))) {
                    delete(p.getId());
                }
                return null;
            });
        } catch (WSDaoException e) {
            throw e;
        } catch (WSBusinessException e) {
            throw new WSDaoException(e.getMessage(), e);
        }
    }

    /**
     * Smaze prilohu i s jejimi daty.
     */
    @Override
    public void delete(int id) throws WSBusinessException {
        doBusinessTask(() -> {
            // The data must be read before the row is deleted, because afterwards the attachment
            // cannot be loaded.
            PrilohaData data = findByPkStrict(id).getData();
            super.delete(id);
            if (data != null) {
                // The attachment row goes first, then the data row it refers to.
                getVoBL(1030).delete(data.getId());
            }
            return null;
        });
    }

    /**
     * Smaze prilohy objektu i s jejich daty.
     */
    public void deletePrilohy(WSValueObject parent) throws WSBusinessException {
        for (T p : readTO(WSFilters.eq(getPropertyPrilohaFor(parent.getVoClass()), parent))) {
            delete(p.getId());
        }
    }

    private void fill(Priloha priloha, byte[] data, String fileName, String contentType, boolean temporary)
            throws IOException, WSBusinessException {
        priloha.setNazSoub(fileName);
        // guessContentTypeFromName returns null for an unknown extension, which falls back to
        // octet-stream.
        String type = contentType != null ? contentType : URLConnection.guessContentTypeFromName(fileName);
        priloha.setContentType(type != null ? type : "application/octet-stream");
        priloha.setDataSize(data.length);
        priloha.setUzivatel(getUctoProject().getUzivatel());
        priloha.setData(newData(data, priloha.getContentType(), temporary));
        // Only content that ImageIO can decode gets the image type, a preview and a picture rate;
        // other files keep the type they were given.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image != null) {
            priloha.setTypK("typPrilohy.obrazek");
            priloha.setPreview(encode(scale(image, PREVIEW_SIZE, PREVIEW_SIZE)));
            // Example: 300 x 200 gives 1.5 * 0.8 = 1.2, capped to 1. A square 100 x 100 gives 0.8.
            priloha.setPictureRate(Math.min(1d, (double) Math.max(image.getWidth(), image.getHeight())
                    / Math.min(image.getWidth(), image.getHeight()) * 0.8));
        }
    }

    private PrilohaData newData(byte[] data, String contentType, boolean temporary) throws WSBusinessException {
        return ((PrilohaDataBLImpl) getVoBL(1030)).createData(data, contentType, temporary);
    }

    private void save(T priloha) throws WSBusinessException {
        doBusinessTask(() -> {
            ((PrilohaDataBLImpl) getVoBL(1030)).update(priloha.getData());
            update(priloha);
            return null;
        });
    }

    private static BufferedImage scale(BufferedImage image, int maxW, int maxH) {
        // The aspect ratio is kept and the image may also be enlarged. For a 150 x 150 box, 600 x
        // 300 gives ratio 0.25 and becomes 150 x 75; 100 x 50 gives ratio 1.5 and also becomes 150
        // x 75.
        double ratio = Math.min((double) maxW / image.getWidth(), (double) maxH / image.getHeight());
        // At least 1 pixel, because BufferedImage rejects a zero width or height. This happens
        // with very thin images, for example 1000 x 1.
        int w = Math.max(1, (int) Math.round(image.getWidth() * ratio));
        int h = Math.max(1, (int) Math.round(image.getHeight() * ratio));
        // ARGB keeps transparency, which the PNG encoding preserves.
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return scaled;
    }

    private static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
