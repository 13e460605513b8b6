package cz.talretro.service.w.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.w.PrilohaData;

import java.io.IOException;

/**
 * Business logika dat priloh (formular 1030): obsah souboru prilohy.
 */
public class PrilohaDataBLImpl extends UctoBLImpl<PrilohaData> {

    public PrilohaDataBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return obsah souboru; prazdne pole, kdyz priloha data nema
     * @throws IOException kdyz data nelze nacist
     */
    public byte[] getDataAsByteArray(PrilohaData data) throws IOException {
        if (data == null || data.getData() == null) {
            return new byte[0];
        }
        return data.getData();
    }
}
