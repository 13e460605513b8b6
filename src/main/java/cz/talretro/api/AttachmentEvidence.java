/*
 * Declares attachment operations: the parent evidence, and a link, the content, a preview and a
 * sized thumbnail by id. It also covers the main thumbnail of a related record and creating an
 * attachment from a stream.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.io.InputStream;

/**
 * Evidence priloh: obsah, nahledy a odkazy priloh a zakladani novych priloh.
 */
public interface AttachmentEvidence {
    Evidence getParentEvidence();

    String getLink(RequestArgs requestArgs, Long id) throws WSBusinessException;

    FileResult getPriloha(RequestArgs requestArgs, Long id) throws WSBusinessException;

    FileResult getPrilohaPreview(RequestArgs requestArgs, Long id) throws WSBusinessException;

    FileResult getThumbnail(RequestArgs requestArgs, Long id, Integer w, Integer h) throws WSBusinessException;

    /**
     * Finds the thumbnail by a relation name and record id rather than by an attachment id.
     */
    FileResult getMainThumbnailFor(String relationName, int relationId, RequestArgs requestArgs, Integer w,
            Integer h) throws WSBusinessException;

    Long createPriloha(RequestArgs requestArgs, String fileName, String contentType, InputStream data,
            boolean temporary) throws WSBusinessException;
}
