/*
 * Stand-in for the Restlet framework (org.restlet), which no Maven repository serves; written from
 * the calls of WSActivitiRestServicesApplication only.
 */
package org.restlet.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reference of a resource: a path of segments, and the base reference it is relative to.
 */
public class Reference {

    private String path;
    private final Reference baseRef;

    /**
     * @param path path of the resource, segments divided by "/"
     * @param baseRef base reference; null when the reference has none
     */
    public Reference(String path, Reference baseRef) {
        this.path = path;
        this.baseRef = baseRef;
    }

    /**
     * @return segments of the path; a path starting with "/" has an empty first segment
     */
    public List<String> getSegments() {
        return new ArrayList<>(Arrays.asList(path.split("/", -1)));
    }

    public Reference getBaseRef() {
        return baseRef;
    }

    /**
     * Appends a segment to the path.
     */
    public void addSegment(String segment) {
        path = path.endsWith("/") ? path + segment : path + "/" + segment;
    }
}
