/*
 * Turns WQL filter text into a WSFilter tree and back. toFilter hands non-blank text to a
 * single-use Parser, whose constructor tokenizes the whole string. parse then descends through
 * orExpr, andExpr, unary and condition while advancing one shared index. Values stay raw (String,
 * Word, Call, Boolean or null) until condition knows the property. idPathIfRelation may then
 * redirect a relation to its id or kod sub-path, and convert gives the value the type that the
 * WqlEnvironment reports for that path. Syntax and value errors surface as WSBusinessException
 * carrying the full filter text.
 */
package cz.talretro.wql;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.dao.query.WSQueryConstants.FilterType;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.UnknownPropertyException;
import cz.talretro.wql.env.WqlEnvironment;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Jazyk filtru WQL, kterym klient zapisuje podminku v URL, napr.
 * {@code (kod begins 'A' or nazev like "sro") and datVyst >= 2024-01-01 and uzivatel = me()}.
 * <ul>
 * <li>porovnani {@code = <> != < <= > >=}, {@code like} (obsahuje), {@code begins},
 * {@code ends}, {@code in (a, b, ...)}, {@code between a and b}, {@code is null},
 * {@code is not null}</li>
 * <li>{@code and} ma prednost pred {@code or}, {@code not} pred obema; zavorky</li>
 * <li>hodnoty: text v apostrofech nebo uvozovkach (zdvojeny znak uvnitr stoji za jeden), slovo
 * bez uvozovek (cislo, datum {@code yyyy-MM-dd[THH:mm:ss]}, kod), {@code true}, {@code false},
 * {@code null}, {@code now()}, {@code me()} (id prihlaseneho uzivatele)</li>
 * </ul>
 * Hodnota se prevede na typ vlastnosti; cislo nebo {@code me()} u vazby na jiny objekt se
 * porovnava s jeho id, {@code code:KOD} s jeho kodem; neznama vlastnost je chyba. Klicova slova nerozlisuji velikost pismen.
 */
public final class Wql {

    /**
     * Marks a code value such as code:AB; the check is case-sensitive, and the prefix is stripped
     * only on a .kod path.
     */
    private static final String CODE_PREFIX = "code:";

    private Wql() {
    }

    /**
     * @return filtr; null pro prazdny text
     * @throws WSBusinessException chyba syntaxe nebo neplatna hodnota
     */
    public static WSFilter toFilter(String text, WqlEnvironment env) throws WSBusinessException {
        // Blank text means no filter, so callers get null instead of an error.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // The constructor does the tokenizing, so lexical errors such as an unclosed quote are
        // thrown before parsing starts.
        return new Parser(text, env).parse();
    }

    /**
     * @return filtr jako text WQL; prazdny text pro null
     */
    public static String fromFilter(WSFilter filter) {
        // Null maps to an empty string, which toFilter in turn maps back to null.
        return filter != null ? filter.toWql() : "";
    }

    /** Hodnota funkce me() nebo now() pred prevodem na typ vlastnosti. */
    private enum Call {
        ME, NOW
    }

    /** Slovo bez uvozovek; na typ se prevede podle vlastnosti. */
    private static final class Word {
        /**
         * Only a Word can be read as a number or an id, so an unquoted 5 and a quoted '5' behave
         * differently.
         */
        final String text;

        Word(String text) {
            this.text = text;
        }
    }

    private static final class Token {
        /** '(' ')' ',' 'o' (operator), 's' (text v uvozovkach), 'w' (slovo), 'e' (konec) */
        final char kind;
        /**
         * Holds the operator, the word as written, or quoted text without its quotes and with
         * doubled quotes collapsed.
         */
        final String text;
        final int pos;

        Token(char kind, String text, int pos) {
            this.kind = kind;
            this.text = text;
            this.pos = pos;
        }

        /**
         * Quoted text never matches, so 'and' in quotes is a value, not a keyword.
         */
        boolean isWord(String word) {
            return kind == 'w' && text.equalsIgnoreCase(word);
        }
    }

    /**
     * Rozklad rekurzivnim sestupem.
     */
    private static final class Parser {

        private final String text;
        private final WqlEnvironment env;
        private final List<Token> tokens = new ArrayList<>();
        /**
         * Points at the next unread token; every parse method advances it in reading order.
         */
        private int index;

        Parser(String text, WqlEnvironment env) throws WSBusinessException {
            this.text = text;
            this.env = env;
            tokenize();
        }

        /**
         * The whole token list must be used up, so a = 1 ) fails at the stray bracket.
         */
        WSFilter parse() throws WSBusinessException {
            WSFilter filter = orExpr();
            if (peek().kind != 'e') {
                throw error(peek(), "ocekavan konec filtru");
            }
            return filter;
        }

        private void tokenize() throws WSBusinessException {
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '(' || c == ')' || c == ',') {
                    tokens.add(new Token(c, String.valueOf(c), i++));
                } else if (c == '\'' || c == '"') {
                    // Either quote character opens a string, and the other one is ordinary inside
                    // it; the opening character doubled stands for one, e.g. 'it''s' gives it's.
                    StringBuilder sb = new StringBuilder();
                    int start = i++;
                    while (true) {
                        if (i >= text.length()) {
                            throw error(new Token('s', "", start), "neukonceny text");
                        }
                        char d = text.charAt(i++);
                        if (d == c) {
                            // A repeated quote is skipped and the first one is appended below; a
                            // single quote ends the string and is not appended.
                            if (i < text.length() && text.charAt(i) == c) {
                                i++;
                            } else {
                                break;
                            }
                        }
                        sb.append(d);
                    }
                    tokens.add(new Token('s', sb.toString(), start));
                } else if ("=<>!".indexOf(c) >= 0) {
                    int start = i++;
                    // Takes at most two characters: one of = < > ! followed by '=', or '<'
                    // followed by '>'; so => splits into = and >, and << into two separate <.
                    if (i < text.length() && (text.charAt(i) == '=' || c == '<' && text.charAt(i) == '>')) {
                        i++;
                    }
                    String op = text.substring(start, i);
                    // Rejecting these two leaves exactly =, <>, !=, <, <=, > and >= for the
                    // parser.
                    if ("!".equals(op) || "==".equals(op)) {
                        throw error(new Token('o', op, start), "neznamy operator '" + op + "'");
                    }
                    tokens.add(new Token('o', op, start));
                } else {
                    int start = i;
                    // A word ends at whitespace or at a character that starts another token. So
                    // kod>=5 gives three tokens, a yyyy-MM-ddTHH:mm:ss value and code:AB each stay
                    // single words, and me() splits into me, ( and ).
                    while (i < text.length() && !Character.isWhitespace(text.charAt(i))
                            && "(),'\"=<>!".indexOf(text.charAt(i)) < 0) {
                        i++;
                    }
                    tokens.add(new Token('w', text.substring(start, i), start));
                }
            }
            tokens.add(new Token('e', "", text.length()));
        }

        /**
         * The trailing end token keeps this index in range; every path that consumes the end token
         * then throws.
         */
        private Token peek() {
            return tokens.get(index);
        }

        private Token next() {
            return tokens.get(index++);
        }

        private Token expect(char kind, String what) throws WSBusinessException {
            Token t = next();
            if (t.kind != kind) {
                throw error(t, "ocekavano " + what);
            }
            return t;
        }

        /**
         * Terms are collected flat: a = 1 or b = 2 or c = 3 gives one or over three parts, and a
         * lone term is returned unwrapped.
         */
        private WSFilter orExpr() throws WSBusinessException {
            List<WSFilter> parts = new ArrayList<>();
            parts.add(andExpr());
            while (peek().isWord("or")) {
                next();
                parts.add(andExpr());
            }
            return parts.size() == 1 ? parts.get(0) : WSFilters.or(parts.toArray(new WSFilter[0]));
        }

        /**
         * Operands come from unary, so and binds tighter than or: p or q and r means p or (q and
         * r).
         */
        private WSFilter andExpr() throws WSBusinessException {
            List<WSFilter> parts = new ArrayList<>();
            parts.add(unary());
            while (peek().isWord("and")) {
                next();
                parts.add(unary());
            }
            return parts.size() == 1 ? parts.get(0) : WSFilters.and(parts.toArray(new WSFilter[0]));
        }

        private WSFilter unary() throws WSBusinessException {
            // not covers only the next unary, so not a = 1 and b = 2 becomes and(not(a = 1), b =
            // 2).
            if (peek().isWord("not")) {
                next();
                return new WSFilters.NotFilter(unary());
            }
            if (peek().kind == '(') {
                next();
                WSFilter filter = orExpr();
                expect(')', "')'");
                return filter;
            }
            return condition();
        }

        private WSFilter condition() throws WSBusinessException {
            Token propertyToken = expect('w', "jmeno vlastnosti");
            String property = propertyToken.text;
            // Checked before the operator is read, so an unknown name is reported even when the
            // rest of the condition is malformed.
            if (env.getPropertyType(property) == null) {
                throw new UnknownPropertyException(property);
            }
            Token op = next();
            if (op.kind == 'o') {
                return comparison(property, op.text, value());
            }
            // Locale.ROOT keeps keyword matching independent of the default locale; a token that
            // is not a word becomes an empty string and reaches the default error.
            String word = op.kind == 'w' ? op.text.toLowerCase(Locale.ROOT) : "";
            switch (word) {
                case "like":
                    // like, begins and ends use the value as text, with no type conversion and no
                    // relation path; a Word keeps its spelling and true gives "true".
                    return new WSFilters.SimpleFilter(property, FilterType.CONTAINS, text(value()));
                case "begins":
                    return new WSFilters.SimpleFilter(property, FilterType.BEGINS, text(value()));
                case "ends":
                    return new WSFilters.SimpleFilter(property, FilterType.ENDS, text(value()));
                case "in":
                    return in(property);
                case "between":
                    // Both bounds are inclusive. This and is consumed here, so x between 1 and 5
                    // and y = 2 still adds y = 2 in andExpr.
                    Object from = value();
                    if (!next().isWord("and")) {
                        throw error(tokens.get(index - 1), "ocekavano 'and'");
                    }
                    Object to = value();
                    return WSFilters.and(comparison(property, ">=", from), comparison(property, "<=", to));
                case "is":
                    boolean not = peek().isWord("not");
                    if (not) {
                        next();
                    }
                    if (!next().isWord("null")) {
                        throw error(tokens.get(index - 1), "ocekavano 'null'");
                    }
                    return not ? WSFilters.isNotNull(property) : WSFilters.isNull(property);
                default:
                    throw error(op, "ocekavan operator za vlastnosti '" + property + "'");
            }
        }

        private WSFilter comparison(String property, String op, Object raw) throws WSBusinessException {
            // The path is chosen from the raw value, and the value is then converted to that
            // path's type; if uzivatel = 7 resolves to uzivatel.id, 7 is converted for
            // uzivatel.id.
            String path = idPathIfRelation(property, raw);
            Object value = convert(path, raw);
            switch (op) {
                case "=":
                    return new WSFilters.SimpleFilter(path, FilterType.EQUALS, value);
                case "<>":
                case "!=":
                    return new WSFilters.SimpleFilter(path, FilterType.NOT_EQUALS, value);
                case "<":
                    return new WSFilters.SimpleFilter(path, FilterType.LESS, value);
                case "<=":
                    return new WSFilters.SimpleFilter(path, FilterType.LESS_EQUALS, value);
                case ">":
                    return new WSFilters.SimpleFilter(path, FilterType.GREATER, value);
                case ">=":
                    return new WSFilters.SimpleFilter(path, FilterType.GREATER_EQUALS, value);
                default:
                    // Unreachable from parsing, since the tokenizer yields only the seven
                    // operators handled above.
                    throw new IllegalStateException("Neznamy operator " + op);
            }
        }

        /**
         * Commas are optional and a trailing one is accepted, so (1 2) and (1, 2,) both give two
         * values, and () gives an empty list.
         */
        private WSFilter in(String property) throws WSBusinessException {
            expect('(', "'('");
            List<Object> raws = new ArrayList<>();
            while (peek().kind != ')') {
                raws.add(value());
                if (peek().kind == ',') {
                    next();
                }
            }
            next();
            String path = property;
            // If any value maps to the plain property, the whole list uses the plain property.
            // Otherwise the last value's sub-path is used, and an empty list keeps the property.
            for (Object raw : raws) {
                path = idPathIfRelation(property, raw);
                if (path.equals(property)) {
                    break;
                }
            }
            List<Object> values = new ArrayList<>();
            for (Object raw : raws) {
                values.add(convert(path, raw));
            }
            return WSFilters.in(path, values);
        }

        /**
         * Hodnota: text, slovo, true/false/null, me(), now().
         */
        private Object value() throws WSBusinessException {
            Token t = next();
            // Quoted text stays a String, so it is never taken as a number or an id.
            if (t.kind == 's') {
                return t.text;
            }
            if (t.kind != 'w') {
                throw error(t, "ocekavana hodnota");
            }
            // These count as calls only when brackets follow; a bare me is an ordinary Word.
            if ((t.isWord("me") || t.isWord("now")) && peek().kind == '(') {
                next();
                expect(')', "')'");
                return t.isWord("me") ? Call.ME : Call.NOW;
            }
            if (t.isWord("true") || t.isWord("false")) {
                return Boolean.valueOf(t.text.toLowerCase(Locale.ROOT));
            }
            if (t.isWord("null")) {
                return null;
            }
            return new Word(t.text);
        }

        private static String text(Object raw) {
            return raw instanceof Word ? ((Word) raw).text : String.valueOf(raw);
        }

        /**
         * Vazba na objekt (typ s getId) porovnavana s cislem nebo me(): porovnava se id; s
         * hodnotou {@code code:KOD}: porovnava se kod.
         */
        private String idPathIfRelation(String property, Object raw) {
            // Only an unquoted number or me() counts as an id; any value beginning code:, quoted
            // or not, selects kod.
            boolean idValue = raw == Call.ME || raw instanceof Word && isNumber(((Word) raw).text);
            String subPath = idValue ? ".id" : raw != null && text(raw).startsWith(CODE_PREFIX) ? ".kod" : null;
            Class<?> type = env.getPropertyType(property);
            // The sub-path is kept only for a non-basic type whose sub-path the environment knows.
            // For example, uzivatel = 7 becomes uzivatel.id, while cena = 7 on a numeric property
            // stays cena.
            if (subPath == null || type == null || isBasic(type) || env.getPropertyType(property + subPath) == null) {
                return property;
            }
            return property + subPath;
        }

        private static boolean isBasic(Class<?> type) {
            return type.isPrimitive() || Number.class.isAssignableFrom(type) || type == String.class
                    || type == Boolean.class || Calendar.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type);
        }

        /**
         * Accepts an optional sign, digits and an optional fraction: 12, -3 and 1.50 match, while
         * 1e5, .5 and 5. do not.
         */
        private static boolean isNumber(String s) {
            return s.matches("[-+]?\\d+(\\.\\d+)?");
        }

        /**
         * Prevede hodnotu na typ vlastnosti; kdyz typ nezna, cislo na Integer/Long/BigDecimal.
         */
        private Object convert(String path, Object raw) throws WSBusinessException {
            if (raw == null) {
                return null;
            }
            Class<?> type = env.getPropertyType(path);
            if (raw == Call.ME) {
                // me() yields the environment's Integer id. It is returned as is for an unknown
                // type, as text for a String type, and otherwise passed to convertText, e.g. 42
                // becomes a Long for a Long property.
                Integer me = env.me();
                if (type == null || type == Object.class) {
                    return me;
                }
                return type == String.class ? String.valueOf(me) : convertText(type, String.valueOf(me), path);
            }
            if (raw == Call.NOW) {
                Calendar now = env.now();
                // Gives a Date for Date-typed paths and the Calendar itself for every other type,
                // including an unknown one.
                return type != null && Date.class.isAssignableFrom(type) ? now.getTime() : now;
            }
            if (raw instanceof Boolean) {
                return raw;
            }
            String s = text(raw);
            // The prefix is stripped only on a .kod path, so code:AB compares as AB there and
            // stays code:AB elsewhere.
            if (path.endsWith(".kod") && s.startsWith(CODE_PREFIX)) {
                s = s.substring(CODE_PREFIX.length());
            }
            if (type == null || type == Object.class) {
                // Without a usable type, unquoted numbers take the smallest fitting type:
                // 2147483647 (bitLength 31) becomes Integer, 2147483648 (bitLength 32) becomes
                // Long, and 1.5 becomes BigDecimal; quoted text stays a String.
                if (raw instanceof Word && isNumber(s)) {
                    if (s.indexOf('.') >= 0) {
                        return new BigDecimal(s);
                    }
                    BigInteger n = new BigInteger(s);
                    return n.bitLength() < 32 ? (Object) n.intValue() : (Object) n.longValue();
                }
                return s;
            }
            return convertText(type, s, path);
        }

        /**
         * Types not listed here, such as String, get the text back unchanged.
         */
        private Object convertText(Class<?> type, String s, String path) throws WSBusinessException {
            try {
                if (type == Integer.class || type == int.class) {
                    // NumberFormatException extends IllegalArgumentException, so a value like 1.5
                    // for an Integer property ends up in the catch below.
                    return Integer.valueOf(s);
                } else if (type == Long.class || type == long.class) {
                    return Long.valueOf(s);
                } else if (type == Short.class || type == short.class) {
                    return Short.valueOf(s);
                } else if (type == Double.class || type == double.class) {
                    return Double.valueOf(s);
                } else if (type == Float.class || type == float.class) {
                    return Float.valueOf(s);
                } else if (type == BigDecimal.class) {
                    return new BigDecimal(s);
                } else if (type == Boolean.class || type == boolean.class) {
                    // Accepts only true or false, in any letter case; Boolean.valueOf alone would
                    // turn any other text into false.
                    if (!"true".equalsIgnoreCase(s) && !"false".equalsIgnoreCase(s)) {
                        throw new IllegalArgumentException(s);
                    }
                    return Boolean.valueOf(s.toLowerCase(Locale.ROOT));
                } else if (Calendar.class.isAssignableFrom(type)) {
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.setTime(parseDate(s));
                    return cal;
                } else if (Date.class.isAssignableFrom(type)) {
                    return parseDate(s);
                }
            } catch (IllegalArgumentException | DateTimeParseException e) {
                // Reports the rejected value, its path and the whole filter text.
                throw new WSBusinessException("Neplatna hodnota '" + s + "' vlastnosti '" + path + "' ve filtru: " + text);
            }
            return s;
        }

        private static Date parseDate(String s) {
            // A T in the text selects an ISO date-time such as yyyy-MM-ddTHH:mm:ss, while a plain
            // date means midnight. The resulting instant depends on the system default zone.
            LocalDateTime dateTime = s.indexOf('T') >= 0 ? LocalDateTime.parse(s) : LocalDate.parse(s).atStartOfDay();
            return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
        }

        private WSBusinessException error(Token t, String message) {
            // Positions are shown 1-based, so a token at offset 0 is reported as position 1.
            return new WSBusinessException("Chyba ve filtru na pozici " + (t.pos + 1) + " (" + message + "): " + text);
        }
    }
}
