/*
 * Renders text as a square QR code PNG through ZXing: the encoder builds a bit matrix at the
 * requested size, each cell is copied into a one-bit image, and ImageIO writes that image to the
 * caller's stream.
 */
package cz.talretro.service.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Obrazek QR kodu (napr. QR platby dokladu) ve formatu PNG.
 */
public class QRGenerator {

    /**
     * Zapise QR kod textu jako ctvercovy PNG o strane {@code size} pixelu.
     */
    public void generatePng(String contents, int size, OutputStream out) throws WriterException, IOException {
        // The UTF-8 hint makes characters outside ASCII, such as Czech diacritics, encode as UTF-8
        // bytes rather than in the encoder's default charset.
        BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, size, size,
                Map.of(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name()));
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                // Set cells become opaque black pixels and clear cells opaque white.
                image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        // The stream is not closed here, so the caller still owns it.
        ImageIO.write(image, "png", out);
    }
}
