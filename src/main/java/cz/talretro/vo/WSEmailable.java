package cz.talretro.vo;

/**
 * A value object (e.g. a document) that can be sent by e-mail.
 */
public interface WSEmailable {

    /**
     * @return body of the e-mail the object is sent with
     */
    String getText4Email();
}
