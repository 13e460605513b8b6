package cz.talretro.vo;

/**
 * A value object of a view: a read-only row of an evidence that shows data of a master value
 * object. The business logic of the view converts it to its master value object.
 */
public interface WSViewVo extends WSValueObject {
}
