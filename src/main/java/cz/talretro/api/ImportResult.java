package cz.talretro.api;

import cz.talretro.api.actions.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of the import of one record: its id, URL and code, the imported object, and the
 * errors and warnings found.
 */
public class ImportResult {

    /**
     * Boxed so that null can mean the record was not saved.
     */
    private Integer id;
    private String ref;
    private String kod;
    private Object content;
    /**
     * Primitive, so it is 0 until setFormId is called.
     */
    private int formId;
    /**
     * Null until set.
     */
    private String outputParameters;
    /**
     * Unlike errors and warnings, actions start as null, not as an empty list.
     */
    private List<Action> actions;
    /**
     * Final and created empty, so getErrors and getWarnings never return null; callers add to
     * these lists directly.
     */
    private final List<ImportResultMessage> errors = new ArrayList<>();
    private final List<ImportResultMessage> warnings = new ArrayList<>();

    /** Id of the record, null when it was not saved. */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /** URL of the record. */
    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    /** Code of the record. */
    public String getKod() {
        return kod;
    }

    public void setKod(String kod) {
        this.kod = kod;
    }

    /** The imported object (in a dry run the object that would be saved). */
    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    /** Form id of the imported object, used to write its content. */
    public int getFormId() {
        return formId;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

    /** Output parameters of the import that say how the content is written. */
    public String getOutputParameters() {
        return outputParameters;
    }

    public void setOutputParameters(String outputParameters) {
        this.outputParameters = outputParameters;
    }

    /** Actions of the record written with its content, null for none. */
    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    /** Errors; the list can be added to. */
    public List<ImportResultMessage> getErrors() {
        return errors;
    }

    /** Warnings; the list can be added to. */
    public List<ImportResultMessage> getWarnings() {
        return warnings;
    }
}
