package cz.talretro.net.server.services.data;

/**
 * Marks the helpers that answer the deduction amounts of a deposit document as an array of
 * amounts (one remaining amount, or the amounts by VAT rate).
 */
public interface OdpocetArrayConstants {
}
