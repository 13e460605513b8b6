/*
 * Scales images to fit a box and encodes them as JPEG bytes; the two methods are independent, but
 * a scaled ARGB image can go to encodeImage, which flattens it onto white first.
 */
package cz.talretro.util;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Prace s obrazky (nahledy priloh).
 */
public final class WSUIUtil {

    private WSUIUtil() {
    }

    /**
     * Zmensi nebo zvetsi obrazek tak, aby se cely vesel do ramecku a zachoval pomer stran.
     */
    public static BufferedImage scaleImageEnlarge(BufferedImage image, Dimension box) {
        // The smaller ratio makes the whole image fit, and a ratio above 1 enlarges it; e.g.
        // 400x200 into 100x100 gives min(0.25, 0.5) = 0.25, so 100x50.
        double scale = Math.min(box.getWidth() / image.getWidth(), box.getHeight() / image.getHeight());
        // Max with 1 keeps each side at least one pixel when rounding a very thin image would give
        // zero, which BufferedImage rejects.
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(image, 0, 0, width, height, null);
        } finally {
            g.dispose();
        }
        return scaled;
    }

    /**
     * @return obrazek jako JPEG; pruhledne casti dostanou bile pozadi
     */
    public static byte[] encodeImage(BufferedImage image) throws IOException {
        // Filling with white before drawing makes transparent pixels white in this alpha-less
        // image.
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        try {
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
            g.drawImage(image, 0, 0, null);
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer handles the format, so this becomes an
        // exception.
        if (!ImageIO.write(rgb, "jpg", out)) {
            throw new IOException("Obrázek nelze uložit jako JPEG.");
        }
        return out.toByteArray();
    }
}
