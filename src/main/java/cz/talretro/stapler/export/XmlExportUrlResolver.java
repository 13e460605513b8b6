package cz.talretro.stapler.export;

import cz.talretro.vo.WSIdable;

/**
 * Adresy (URL) zaznamu a seznamu, ktere exporter zapisuje k odkazum na jine zaznamy.
 */
public interface XmlExportUrlResolver {

    /**
     * @param formId cislo formulare (evidence) zaznamu
     * @param vo zaznam
     * @return URL detailu zaznamu, null kdyz evidence zadnou adresu nema
     */
    String getDetailUrl(int formId, WSIdable vo);

    /**
     * @param formId cislo formulare (evidence)
     * @return URL seznamu evidence, null kdyz evidence zadnou adresu nema
     */
    String getListUrl(int formId);

    /**
     * @return prefix cesty ke statickym souborum serveru (ikony, styly)
     */
    String getStaticPrefix();
}
