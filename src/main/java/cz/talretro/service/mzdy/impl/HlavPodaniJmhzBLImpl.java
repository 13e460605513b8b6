/*
 * Stores a submitted JMHZ filing. ulozPodani persists a header holding the XML and the filling
 * date, then one item per relationship that refers to that header, all inside one business task.
 * PolPodaniData carries each item's relationship header and GUID into that method.
 */
package cz.talretro.service.mzdy.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.mzdy.HlavPodaniJmhz;
import cz.talretro.vo.mzdy.PolPodaniJmhz;
import cz.talretro.vo.mzdy.PracPomHlav;

import java.util.Calendar;
import java.util.List;

import org.hibernate.Session;

/**
 * Business logika ulozenych podani JMHZ (formulare 58938, 58939): hlavicka podani s odeslanym XML
 * a polozky s pracovnimi pomery.
 */
public class HlavPodaniJmhzBLImpl extends UctoBLImpl<HlavPodaniJmhz> {

    public HlavPodaniJmhzBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Ulozi podani a jeho polozky v jedne transakci.
     */
    public HlavPodaniJmhz ulozPodani(int rok, int mesic, String guid, String xml, Calendar datumVyplneni,
            String typPodaniK, List<PolPodaniData> polozky) throws WSBusinessException {
        return doBusinessTask(() -> {
            Session session = session();
            HlavPodaniJmhz hlav = new HlavPodaniJmhz(rok, mesic, guid, typPodaniK, datumVyplneni, xml);
            // The header is persisted first because every item references it.
            session.persist(hlav);
            // An empty list stores only the header.
            for (PolPodaniData pol : polozky) {
                session.persist(new PolPodaniJmhz(hlav, pol.pracPomHlav, pol.guid));
            }
            // Flushing inside the task makes insert failures surface here, before the header is
            // returned.
            session.flush();
            return hlav;
        });
    }

    /**
     * Pracovni pomer podani a jeho GUID.
     */
    public static final class PolPodaniData {
        /**
         * The fields are read directly by the enclosing class, which Java allows for private
         * members of a nested class.
         */
        private final PracPomHlav pracPomHlav;
        private final String guid;

        public PolPodaniData(PracPomHlav pracPomHlav, String guid) {
            this.pracPomHlav = pracPomHlav;
            this.guid = guid;
        }
    }
}
