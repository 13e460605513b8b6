/*
 * Strips SQL line and block comments from script text while copying single-quoted strings,
 * double-quoted identifiers and dollar-quoted bodies unchanged. removeSqlComments makes one
 * left-to-right pass and asks dollarTagEnd whether a '$' opens a dollar-quote tag or is something
 * else, such as a positional parameter. Neither method keeps any state.
 */
package cz.talretro.sql;

/**
 * Uprava textu skriptu SQL pro PostgreSQL.
 */
public final class SqlScriptUtils {

    private SqlScriptUtils() {
    }

    /**
     * Odstrani komentare {@code -- ...} (do konce radku, konec radku zustava) a
     * {@code /* ... *&#47;} (i vnorene; nahradi je mezerou). Komentar uvnitr retezce
     * {@code '...'}, identifikatoru {@code "..."} ani textu v dolarech {@code $tag$...$tag$}
     * (napr. tela funkce) komentarem neni a zustava.
     */
    public static String removeSqlComments(String sql) {
        StringBuilder out = new StringBuilder(sql.length());
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            // The scan stops before the line end, so the newline is still copied on the next pass
            // and the lines before and after stay separate.
            if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                while (i < n && sql.charAt(i) != '\n' && sql.charAt(i) != '\r') {
                    i++;
                }
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int depth = 0;
                do {
                    if (sql.startsWith("/*", i)) {
                        depth++;
                        i += 2;
                    } else if (sql.startsWith("*/", i)) {
                        depth--;
                        i += 2;
                    } else {
                        i++;
                    }
                } while (depth > 0 && i < n);
                out.append(' ');
            } else if (c == '\'' || c == '"') {
                // Only an E or e directly before the quote enables backslash escapes, and then a
                // backslash skips the next character. In both kinds of literal a doubled quote is
                // an escaped quote.
                boolean backslashEscapes = c == '\'' && i > 0 && (sql.charAt(i - 1) == 'E' || sql.charAt(i - 1) == 'e');
                int end = i + 1;
                while (end < n) {
                    char d = sql.charAt(end);
                    if (backslashEscapes && d == '\\') {
                        end += 2;
                    } else if (d == c && end + 1 < n && sql.charAt(end + 1) == c) {
                        end += 2;
                    } else if (d == c) {
                        end++;
                        break;
                    } else {
                        end++;
                    }
                }
                // A backslash as the last character pushes end past n, so end is clamped. An
                // unterminated literal is copied through to the end of the input.
                end = Math.min(end, n);
                out.append(sql, i, end);
                i = end;
            } else if (c == '$' && dollarTagEnd(sql, i) > 0) {
                int tagEnd = dollarTagEnd(sql, i);
                String tag = sql.substring(i, tagEnd);
                // Dollar-quoted text ends at the next occurrence of the exact same tag; if there
                // is none, the rest of the input is copied.
                int close = sql.indexOf(tag, tagEnd);
                int end = close < 0 ? n : close + tag.length();
                out.append(sql, i, end);
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /**
     * @return index za uzaviracim {@code $} znacky {@code $tag$} zacinajici na {@code start}, nebo
     *         -1, kdyz tam znacka neni (napr. parametr {@code $1})
     */
    private static int dollarTagEnd(String sql, int start) {
        // A '$' that follows a letter, digit or underscore belongs to an identifier such as ab$c
        // and cannot start a tag.
        if (start > 0 && (Character.isLetterOrDigit(sql.charAt(start - 1)) || sql.charAt(start - 1) == '_')) {
            return -1;
        }
        int i = start + 1;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (c == '$') {
                return i + 1;
            }
            // The first tag character must be a letter or underscore, and digits are allowed only
            // after it. So "$1" returns -1, "$a1$" is a tag and the empty tag "$$" returns start +
            // 2.
            boolean ok = Character.isLetter(c) || c == '_' || (i > start + 1 && Character.isDigit(c));
            if (!ok) {
                return -1;
            }
            i++;
        }
        return -1;
    }
}
