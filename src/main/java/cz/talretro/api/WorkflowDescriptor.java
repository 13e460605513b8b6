package cz.talretro.api;

/** A workflow that can be started on an evidence: the process definition and its data. */
public class WorkflowDescriptor {

    /** Id of the process definition, empty when the engine does not know it. */
    public final String id;
    public final String kod;
    public final String nazev;
    /**
     * This is the version number of the process definition identified by id.
     */
    public final int version;
    public final String diagramResourceName;
    public final String deploymentId;
    /** Whether the process asks for a start form. */
    public final boolean hasStartForm;

    public WorkflowDescriptor(String id, String kod, String nazev, int version, String diagramResourceName,
            String deploymentId, boolean hasStartForm) {
        // All fields are public and final and set only here, so a descriptor never changes after
        // construction.
        this.id = id;
        this.kod = kod;
        this.nazev = nazev;
        this.version = version;
        this.diagramResourceName = diagramResourceName;
        this.deploymentId = deploymentId;
        this.hasStartForm = hasStartForm;
    }
}
