package cz.talretro.api;

import java.util.HashMap;
import java.util.Map;

/**
 * An action offered on an evidence or a record: its id and title, when it makes sense, its own
 * URL (relative to the record, to the listing when the prefix says so, or absolute) and the
 * parameters it is called with.
 */
public class ActionDescriptor {

    /** What an own URL is relative to, when it is not relative to the record. */
    public enum Prefix {
        /** The URL of the listing of the evidence. */
        LIST
    }

    public final String id;
    public final String title;
    public final ActionMakesSense makesSense;
    /** True for an action of its own (with its own URL), false for new, copy, edit and delete. */
    public final boolean ownAction;
    public final ActionDescriptorIsService isService;
    /**
     * Unlike the final fields, the URL settings can change after construction. The with... methods
     * set them and return this, so calls can be chained.
     */
    public String ownUrl;
    public Prefix ownPrefix;
    public boolean absoluteURL;
    /**
     * One map per descriptor, created here and never replaced.
     */
    private final Map<String, Object> params = new HashMap<>();

    public ActionDescriptor(String id, String title, ActionMakesSense makesSense, boolean ownAction,
            ActionDescriptorIsService isService) {
        this.id = id;
        this.title = title;
        this.makesSense = makesSense;
        this.ownAction = ownAction;
        this.isService = isService;
    }

    /** Sets the own URL of the action and returns this descriptor. */
    public ActionDescriptor withOwnUrl(String url) {
        this.ownUrl = url;
        return this;
    }

    /** Sets what the own URL is relative to and returns this descriptor. */
    public ActionDescriptor withOwnPrefix(Prefix prefix) {
        this.ownPrefix = prefix;
        return this;
    }

    /** Marks the own URL as absolute and returns this descriptor. */
    public ActionDescriptor withAbsoluteURL(boolean absolute) {
        this.absoluteURL = absolute;
        return this;
    }

    /** Parameters the action is called with (e.g. values of a new record); the map can be added to. */
    public Map<String, Object> getParams() {
        // This returns the map itself, not a copy, so anything added is seen by everyone holding
        // the descriptor.
        return params;
    }
}
