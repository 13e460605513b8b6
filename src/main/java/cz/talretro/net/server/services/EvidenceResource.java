package cz.talretro.net.server.services;

import java.util.regex.Pattern;

/**
 * Shapes of the record segment of an evidence URL ({@code /c/{company}/{evidence}/{segment}}):
 * a numeric id ("42"), external identifiers ("code:ABC", "ext:SYS:7", or several of them
 * separated by commas, e.g. "code:ABC,42") and a filter in parentheses ("(kod = 'ABC')").
 */
public final class EvidenceResource {

    /**
     * The value after the prefix may hold colons but no comma, so "ext:SYS:7" is one identifier
     * and commas only separate identifiers. The prefix must start with a letter.
     */
    private static final String ONE_ID = "(?:[0-9]+|[A-Za-z][A-Za-z0-9_-]*:[^,]+)";

    /** A numeric id; group 1 is the id. */
    public static final Pattern ID_ONLY = Pattern.compile("([0-9]+)");

    /** One external identifier, or several identifiers separated by commas. */
    public static final Pattern EXT_ID_OR_MORE_IDS = Pattern.compile(ONE_ID + "(?:," + ONE_ID + ")*");

    /** A filter expression in parentheses filling the whole segment; group 1 is the expression. */
    public static final Pattern FILTER = Pattern.compile("^\\((.*)\\)$", Pattern.DOTALL);

    /** The same as {@link #ID_ONLY}, under the name older helpers use. */
    public static final Pattern idOnly = ID_ONLY;

    /** The same as {@link #EXT_ID_OR_MORE_IDS}, under the name older helpers use. */
    public static final Pattern extIdOrMoreIds = EXT_ID_OR_MORE_IDS;

    private EvidenceResource() {
    }
}
