package cz.talretro.vo;

/**
 * Outside service that this installation keeps an identity with ({@link IntegrationInfo}).
 */
public enum IntegrationService {
    /** The e-invoicing gateway. */
    EINVOICING
}
