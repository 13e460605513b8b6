package cz.talretro.service;

/**
 * Business logic of a view: an evidence that shows the records of a master evidence in another
 * shape and converts its rows ({@link cz.talretro.vo.WSViewVo}) to the master value objects.
 */
public interface WSViewBL {
}
