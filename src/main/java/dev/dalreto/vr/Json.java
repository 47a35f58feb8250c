/*
 * A small JSON reader for the mod lists. object parses a whole text into maps, lists, strings,
 * BigDecimal numbers, Booleans and nulls; the other three members read a parsed value without
 * casting, giving null or a fallback when the value is of another kind. A malformed text throws
 * an IllegalArgumentException, which ModList.readOne catches to fall back to its cached copy.
 */
package dev.dalreto.vr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads JSON texts: objects as LinkedHashMaps (keys in order), arrays as lists. */
public final class Json {

    /** Nesting deeper than this is refused rather than overflowing the stack. */
    private static final int MOST_DEPTH = 200;

    private final String text;
    private int at;

    private Json(String text) {
        this.text = text;
    }

    /** The object a JSON text holds; anything else, or a malformed text, throws. */
    public static Map<String, Object> object(String text) {
        if (text == null) {
            throw new IllegalArgumentException("no text");
        }
        Json parser = new Json(text);
        parser.space();
        Object value = parser.value(0);
        parser.space();
        // Anything left after the one value means the text is not one JSON value.
        if (parser.at != text.length()) {
            throw parser.error("text after the end");
        }
        Map<String, Object> map = object(value);
        if (map == null) {
            throw new IllegalArgumentException("not a JSON object");
        }
        return map;
    }

    /** The value as an object, or null when it is not one. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /** The value as an array, or null when it is not one. */
    @SuppressWarnings("unchecked")
    public static List<Object> array(Object value) {
        return value instanceof List ? (List<Object>) value : null;
    }

    /** The string under key, or fallback when the map lacks it or holds another kind there. */
    public static String string(Map<String, Object> map, String key, String fallback) {
        Object value = map == null ? null : map.get(key);
        return value instanceof String ? (String) value : fallback;
    }

    // --- Parsing ----------------------------------------------------------

    private Object value(int depth) {
        if (depth > MOST_DEPTH) {
            throw error("nested too deeply");
        }
        if (at >= text.length()) {
            throw error("the text ends early");
        }
        char c = text.charAt(at);
        switch (c) {
            case '{': return parseObject(depth);
            case '[': return parseArray(depth);
            case '"': return parseString();
            case 't': return word("true", Boolean.TRUE);
            case 'f': return word("false", Boolean.FALSE);
            case 'n': return word("null", null);
            default:
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return parseNumber();
                }
                throw error("unexpected '" + c + "'");
        }
    }

    private Map<String, Object> parseObject(int depth) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        at++;
        space();
        if (take('}')) {
            return map;
        }
        while (true) {
            space();
            if (at >= text.length() || text.charAt(at) != '"') {
                throw error("a key must be a string");
            }
            String key = parseString();
            space();
            expect(':');
            space();
            // A repeated key keeps the last value, in the first one's place.
            map.put(key, value(depth + 1));
            space();
            if (take('}')) {
                return map;
            }
            expect(',');
        }
    }

    private List<Object> parseArray(int depth) {
        List<Object> list = new ArrayList<Object>();
        at++;
        space();
        if (take(']')) {
            return list;
        }
        while (true) {
            space();
            list.add(value(depth + 1));
            space();
            if (take(']')) {
                return list;
            }
            expect(',');
        }
    }

    private String parseString() {
        // at is on the opening quote.
        at++;
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (at >= text.length()) {
                throw error("a string that never ends");
            }
            char c = text.charAt(at++);
            if (c == '"') {
                return sb.toString();
            }
            if (c < 0x20) {
                // JSON has no raw control characters inside strings, only escapes.
                throw error("a control character in a string");
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (at >= text.length()) {
                throw error("a string that never ends");
            }
            char e = text.charAt(at++);
            switch (e) {
                case '"': sb.append('"'); break;
                case '\\': sb.append('\\'); break;
                case '/': sb.append('/'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    // Four hex digits give one UTF-16 unit; a pair of them (a surrogate pair)
                    // joins up by itself in the StringBuilder.
                    if (at + 4 > text.length()) {
                        throw error("a \\u escape cut short");
                    }
                    int unit = 0;
                    for (int i = 0; i < 4; i++) {
                        int digit = Character.digit(text.charAt(at++), 16);
                        if (digit < 0) {
                            throw error("a \\u escape that is not hex");
                        }
                        unit = unit * 16 + digit;
                    }
                    sb.append((char) unit);
                    break;
                default:
                    throw error("an unknown escape \\" + e);
            }
        }
    }

    private BigDecimal parseNumber() {
        // The JSON number grammar: -? (0 | [1-9][0-9]*) (.[0-9]+)? ([eE][+-]?[0-9]+)?
        int start = at;
        take('-');
        if (take('0')) {
            // A leading zero stands alone: "01" is not a number.
        } else if (!digits()) {
            throw error("a number without digits");
        }
        if (take('.') && !digits()) {
            throw error("a number with no digits after its point");
        }
        if (take('e') || take('E')) {
            if (!take('+')) {
                take('-');
            }
            if (!digits()) {
                throw error("a number with no digits in its exponent");
            }
        }
        try {
            return new BigDecimal(text.substring(start, at));
        } catch (NumberFormatException | ArithmeticException e) {
            // An exponent too large for BigDecimal's scale.
            throw error("a number out of range");
        }
    }

    /** Skips a run of digits; false when there was none. */
    private boolean digits() {
        int start = at;
        while (at < text.length() && text.charAt(at) >= '0' && text.charAt(at) <= '9') {
            at++;
        }
        return at > start;
    }

    private Object word(String word, Object value) {
        if (!text.startsWith(word, at)) {
            throw error("unexpected '" + text.charAt(at) + "'");
        }
        at += word.length();
        return value;
    }

    /** Skips JSON's whitespace: space, tab, newline and carriage return. */
    private void space() {
        while (at < text.length()) {
            char c = text.charAt(at);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                return;
            }
            at++;
        }
    }

    private boolean take(char c) {
        if (at < text.length() && text.charAt(at) == c) {
            at++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!take(c)) {
            throw error(at >= text.length() ? "the text ends early" : "'" + c + "' expected");
        }
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("not valid JSON: " + what + " at character " + at);
    }
}
