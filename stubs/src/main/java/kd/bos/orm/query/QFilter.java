package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for the platform's query filter: a comparison "property cp value" and the filters
 * joined to it with and/or, evaluated left to right in memory. toString gives a text that
 * {@link #parse(String)} reads back, as DataSet.filter needs.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public void addFirstNest(QFilter filter, String op) {
        nests.add(0, new QFilterNest(op, filter));
    }

    public List<QFilterNest> getNests(boolean recursive) {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * True when the values read through {@code values} (by property name) pass this filter.
     */
    public boolean test(Function<String, Object> values) {
        boolean result = compare(values.apply(property));
        for (QFilterNest nest : nests) {
            result = "or".equalsIgnoreCase(nest.op) ? result || nest.filter.test(values)
                    : result && nest.filter.test(values);
        }
        return result;
    }

    private boolean compare(Object actual) {
        switch (cp.toLowerCase()) {
            case "=":
                return equal(actual, value);
            case "!=":
                return !equal(actual, value);
            case "in":
                return values(value).stream().anyMatch(x -> equal(actual, x));
            case "like":
                return null != actual && like(String.valueOf(value)).matcher(String.valueOf(actual)).matches();
            default:
                if (null == actual || null == value) {
                    return false;
                }
                int order = order(actual, value);
                switch (cp) {
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    default:
                        // Any compare type other than =, !=, in, like, <, <=, > and >= throws in
                        // this stub, while the platform's QFilter also accepts further compare
                        // types such as not in and is null.
                        throw new IllegalArgumentException("unknown compare " + cp);
                }
        }
    }

    /**
     * "%" stands for any text and "_" for any one character.
     */
    private static Pattern like(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append('%' == c ? ".*" : '_' == c ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private static List<Object> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Arrays.asList(value);
    }

    private static boolean equal(Object a, Object b) {
        if (null == a || null == b) {
            return a == b;
        }
        return 0 == order(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return text(a).compareTo(text(b));
    }

    private static String text(Object value) {
        // flags are kept as "1"/"0" by the platform
        return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value);
    }

    @Override
    public String toString() {
        String text = property + " " + cp + " " + literal(value);
        for (QFilterNest nest : nests) {
            text = "(" + text + ") " + nest.op.toUpperCase() + " (" + nest.filter + ")";
        }
        return text;
    }

    private static String literal(Object value) {
        if (value instanceof Collection || value instanceof Object[]) {
            return values(value).stream().map(QFilter::literal).collect(Collectors.joining(",", "(", ")"));
        }
        if (null == value || value instanceof Number) {
            return String.valueOf(value);
        }
        return "'" + text(value).replace("'", "''") + "'";
    }

    /**
     * Reads back the text that toString writes.
     */
    public static QFilter parse(String text) {
        Parser parser = new Parser(text);
        QFilter filter = parser.expression();
        if (parser.pos < text.length()) {
            throw new IllegalArgumentException("unexpected text at " + parser.pos + ": " + text);
        }
        return filter;
    }

    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        QFilter expression() {
            QFilter filter = term();
            String op;
            while (null != (op = word("AND", "OR"))) {
                QFilter next = term();
                filter = "AND".equals(op) ? filter.and(next) : filter.or(next);
            }
            return filter;
        }

        private QFilter term() {
            if (symbol("(")) {
                QFilter filter = expression();
                expect(")");
                return filter;
            }
            String name = token();
            String cp = word("in", "like");
            if (null == cp) {
                cp = token();
            }
            return new QFilter(name, cp, value());
        }

        private Object value() {
            if (symbol("(")) {
                List<Object> list = new ArrayList<>();
                do {
                    list.add(value());
                } while (symbol(","));
                expect(")");
                return list;
            }
            skipBlank();
            if (text.startsWith("'", pos)) {
                StringBuilder sb = new StringBuilder();
                for (pos++; !text.startsWith("'", pos) || text.startsWith("''", pos); pos++) {
                    if (text.startsWith("''", pos)) {
                        pos++;
                    }
                    sb.append(text.charAt(pos));
                }
                pos++;
                return sb.toString();
            }
            String token = token();
            if ("null".equals(token)) {
                return null;
            }
            return token.contains(".") ? new BigDecimal(token) : (Object) Long.valueOf(token);
        }

        private String token() {
            skipBlank();
            int start = pos;
            while (pos < text.length() && " (),".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            return text.substring(start, pos);
        }

        private String word(String... words) {
            skipBlank();
            for (String word : words) {
                int end = pos + word.length();
                if (text.regionMatches(true, pos, word, 0, word.length())
                        && (end == text.length() || " (".indexOf(text.charAt(end)) >= 0)) {
                    pos = end;
                    return word;
                }
            }
            return null;
        }

        private boolean symbol(String symbol) {
            skipBlank();
            if (text.startsWith(symbol, pos)) {
                pos += symbol.length();
                return true;
            }
            return false;
        }

        private void expect(String symbol) {
            if (!symbol(symbol)) {
                throw new IllegalArgumentException("expected " + symbol + " at " + pos + ": " + text);
            }
        }

        private void skipBlank() {
            while (pos < text.length() && text.charAt(pos) == ' ') {
                pos++;
            }
        }
    }

    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
