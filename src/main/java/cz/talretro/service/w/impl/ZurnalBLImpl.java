package cz.talretro.service.w.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.WSValueObject;

import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business logika zurnalu (formular 30101, tabulka {@code wzurnal}): zaznamy o behu dlouhych
 * operaci nad tabulkami firmy (kdo, kdy, nad kterou tabulkou, jaka operace).
 */
public class ZurnalBLImpl extends UctoBLImpl<WSValueObject> {

    private static final Logger LOG = LoggerFactory.getLogger(ZurnalBLImpl.class);

    public ZurnalBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Zapise zaznam zurnalu v samostatne transakci (zustane i pri selhani operace).
     *
     * @param tabulka tabulka, nad kterou operace bezi
     * @param akce operace
     * @param popis popis udalosti
     */
    public void logZurnalEntry(String tabulka, String akce, String popis) throws WSBusinessException {
        // Logged before the insert, so the line appears even when the insert fails.
        LOG.info("Zurnal {} {}: {}", tabulka, akce, popis);
        // datcas comes from this JVM's clock, not the database server's. uzivatel is null when no
        // user is logged in.
        doBusinessTask(() -> session()
                .createNativeQuery("insert into wzurnal (tabulka, akce, popis, uzivatel, datcas) "
                        + "values (:tabulka, :akce, :popis, :uzivatel, :datcas)")
                .setParameter("tabulka", tabulka)
                .setParameter("akce", akce)
                .setParameter("popis", popis)
                .setParameter("uzivatel", getUctoProject().getUzivatel() != null ? getUctoProject().getUzivatel().getKod() : null)
                .setParameter("datcas", new Timestamp(System.currentTimeMillis()))
                .executeUpdate());
    }
}
