package cz.talretro.service.w.impl;

import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.Zamekable;

import java.util.List;

import org.hibernate.Hibernate;

/**
 * Business logika zamku zaznamu (formular 30100, tabulka {@code wzamek}): zamek drzi trida
 * a id zamceneho objektu. Zamceny zaznam nelze menit ani mazat.
 */
public class ZamekBLImpl extends WSValueObjectBLImpl<WSValueObject> {

    public ZamekBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return objekt je ulozeny a na nem lezi zamek; neulozeny objekt zamceny neni
     */
    public boolean isZamknuto(Zamekable zamekable) {
        // An unsaved object has no id to match, so no query is run.
        if (!zamekable.isPersistent()) {
            return false;
        }
        List<?> rows = session()
                .createNativeQuery("select 1 from wzamek where objekt = :objekt and idobjektu = :id")
                .setParameter("objekt", Hibernate.getClass(zamekable).getName())
                .setParameter("id", zamekable.getId())
                .setMaxResults(1)
                .list();
        return !rows.isEmpty();
    }
}
