package cz.talretro.service.mzdy;

import cz.talretro.vo.mzdy.PracPom;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * GUIDy mesicniho hlaseni: pracovni pomer dostane v ramci podani stale stejny GUID odvozeny z GUIDu
 * podani a pracovniho pomeru.
 */
public class MhGuidGenerator {

    private final String guidMh;

    public MhGuidGenerator(String guidMh) {
        this.guidMh = guidMh;
    }

    public String getGuidPracPom(PracPom pracPom) {
        // Child relationships use their head's id, so they share one GUID.
        int id = pracPom.getPracPomHlav() != null ? pracPom.getPracPomHlav().getId() : pracPom.getId();
        // Name-based UUIDs are deterministic, so the same guidMh and id give the same GUID on
        // every run.
        return UUID.nameUUIDFromBytes((guidMh + "/" + id).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
