/*
 * Stand-in for the Restlet framework (org.restlet), which no Maven repository serves; written from
 * the calls of WSActivitiRestServicesApplication and of the servlet that runs it only.
 */
package org.restlet;

/**
 * A call's response: its HTTP status (200 until a Restlet sets another) and its text.
 */
public class Response {

    /**
     * Kept as an int here; Restlet holds a Status object instead.
     */
    private int status = 200;
    private String entity;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }
}
