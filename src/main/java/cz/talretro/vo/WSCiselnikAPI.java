package cz.talretro.vo;

/**
 * Hodnotovy objekt ciselniku: evidence s nim nabizi naseptavani zaznamu.
 */
public interface WSCiselnikAPI {
}
