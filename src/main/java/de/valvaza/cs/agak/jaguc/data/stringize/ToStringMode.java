package de.valvaza.cs.agak.jaguc.data.stringize;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A mode is responsible for formatting a string. The idea is that data-objects
 * are not responsible for a certain String presentation but can present
 * themselves in different ways, e.g. plain text or HTML.
 *
 * Modes can pretty-print:
 *
 * <ul>
 * <li>ordered and unordered lists,</li>
 * <li>headings,</li>
 * <li>emphasized or strongly emphasized text,</li>
 * <li>descriptions</li>
 * </ul>
 *
 * Thus, this class can be used to present data in arbitrary HTML, possibly
 * including different headings, descriptions etc. for a brief HTML view as well
 * as a full view.
 */
public enum ToStringMode {
    /**
     * Plain-text mode. Its line end is the platform's line separator, so output differs between
     * systems. Both list methods put a line end before the first item.
     */
    ASCII(System.getProperty("line.separator"), // endl
        "->", // arrow
        " -- ") { // dash

        @Override
        public String emph(String text) {
            return text;
        }

        @Override
        public String strong(String text) {
            // Strong emphasis in plain text is upper case, which depends on the default locale.
            return text.toUpperCase();
        }

        @Override
        public String unorderedList(String... items) {
            final StringBuilder result = new StringBuilder(items.length * 20);
            result.append(endl);
            for (final String item : items) {
                // Null items are skipped, but empty strings still print as an item.
                if (item != null) {
                    result.append(dash).append(item).append(endl);
                }
            }
            return result.toString();
        }

        @Override
        public String orderedList(String... items) {
            // The digit width comes from the array length, nulls included. For 9 items,
            // ceilLog10(10) is 1, giving " %01d. ". For 12 items it is 2, so the first item reads
            // " 01. ".
            final String formatString = " %0" + ToStringMode.ceilLog10(items.length + 1) + "d. ";
            final StringBuilder result = new StringBuilder(endl);
            // Numbering counts only printed items, so nulls leave no gaps.
            int itemNumber = 1;
            for (final String item : items) {
                if (item != null) {
                    result.append(String.format(formatString, itemNumber++)).append(item).append(
                            endl);
                }
            }
            return result.toString();
        }

        @Override
        public String heading(String head) {
            return new StringBuilder(head.length() + 20).append("#####   ").append(head).append(
                    "   #####").append(endl).toString();
        }

        @Override
        public String littleHead(String head) {
            return "   " + head + endl;
        }

        @Override
        public String description(Map<? extends Object, ? extends Object> map) {
            final StringBuilder result = new StringBuilder(map.size() * 30);
            int maxLen = 0;
            for (final Object s : map.keySet()) {
                // Keys must be non-null because toString is called on each.
                maxLen = Math.max(maxLen, s.toString().length());
            }
            // The extra column keeps at least one space before the colon. For keys "size" and
            // "id", maxLen becomes 5 and the format is " %-5s: ", printing " size : " and
            // " id   : ".
            maxLen++;
            final String format = " %-" + maxLen + "s: ";
            for (final Map.Entry<? extends Object, ? extends Object> entry : map.entrySet()) {
                result.append(String.format(format, entry.getKey()));
                result.append(entry.getValue()).append(endl);
            }
            return result.toString();
        }

    },
    /**
     * HTML mode: a paragraph tag serves as line end, a triangular bullet as arrow and an em dash
     * entity as dash.
     */
    HTML("<p/>", " \u2023 ", " &mdash; ") {

        @Override
        public String emph(String text) {
            return new StringBuilder(text.length() + 9).append("<em>").append(text).append("</em>")
                    .toString();
        }

        @Override
        public String strong(String text) {
            return new StringBuilder(text.length() + 7).append("<b>").append(text).append("</b>")
                    .toString();
        }

        @Override
        public String orderedList(String... items) {
            final StringBuilder result = new StringBuilder(items.length * 25);
            result.append("<ol>");
            for (final String item : items) {
                // HTML lists skip both null and empty items.
                if (item != null && !"".equals(item)) {
                    result.append("<li>").append(item).append("</li>");
                }
            }
            return result.append("</ol>").toString();
        }

        @Override
        public String unorderedList(String... items) {
            final StringBuilder result = new StringBuilder(items.length * 25);
            result.append("<ul>");
            for (final String item : items) {
                if (item != null && !"".equals(item)) {
                    result.append("<li>").append(item).append("</li>");
                }
            }
            return result.append("</ul>").toString();
        }

        @Override
        public String heading(String head) {
            return new StringBuilder(head.length() + 9).append("<h3>").append(head).append("</h3>")
                    .toString();
        }

        @Override
        public String littleHead(String head) {
            return new StringBuilder(head.length() + 9).append("<h4>").append(head).append("</h4>")
                    .toString();
        }

        @Override
        public String description(Map<? extends Object, ? extends Object> map) {
            final StringBuilder r = new StringBuilder(map.size() * 30);
            r.append("<table>");
            for (final Map.Entry<? extends Object, ? extends Object> entry : map.entrySet()) {
                // Keys and values are appended as they are, so any markup in them is rendered as
                // HTML.
                r.append("<tr><td>").append(emph(entry.getKey() + ":")).append("</td>").append("<td>").append(entry
                        .getValue()).append("</td>").append("</tr>");
            }
            return r.append("</table>").toString();
        }

    };

    /**
     * The "end line".
     *
     * In HTML a new line is achieved with this tag, but more generic: It is the
     * "newline" of the current mode.
     */
    public final String endl;

    /**
     * The arrow-symbol of the current mode.
     */
    public final String rightarrow;

    /**
     * Separator symbol of the current mode.
     */
    public final String dash;

    private ToStringMode(String endl, String rightarrow, String dash) {
        this.endl = endl;
        this.rightarrow = rightarrow;
        this.dash = dash;
    }

    /**
     * Strongly emphasize given text.
     * @param text The text to strongly emphasize.
     * @return A strongly emphasized version of the string in the current mode.
     */
    public abstract String strong(String text);

    /**
     * Emphasize given text.
     * @param text The text to emphasize.
     * @return An emphasized version of the string in the current mode.
     */
    public abstract String emph(String text);

    /**
     * Builds a numbered list; null items are left out.
     */
    public abstract String orderedList(String... listElements);

    /**
     * Builds a bulleted list; null items are left out.
     */
    public abstract String unorderedList(String... listElements);

    public abstract String heading(String head);

    public abstract String littleHead(String head);

    /**
     * Names and descriptions are paired by index, and unequal lengths throw. The LinkedHashMap
     * keeps input order. A repeated name keeps its first position but takes the last description.
     */
    public String description(String[] names, String[] descriptions) {
        if (names.length != descriptions.length) {
            throw new IllegalArgumentException("need same number of keys and values");
        }
        // The capacity keeps the map under the default load factor of 0.75, so it never rehashes.
        // For 6 names it is 9.
        final Map<Object, Object> map = new LinkedHashMap<Object, Object>(names.length * 4 / 3 + 1);
        for (int i = 0; i < names.length; i++) {
            map.put(names[i], descriptions[i]);
        }
        return description(map);
    }

    /**
     * This function builds the description in the current mode using a map
     * mapping keys (like size, name, ...) to the values describing them.
     * @param map The data to display in key-value pairs
     * @return The description in the current mode.
     */
    public abstract String description(Map<? extends Object, ? extends Object> map);

    /**
     * Returns the smallest count of at least 1 with 10^count >= n: 1 for n up to 10, 2 for 11 to
     * 100.
     */
    private static int ceilLog10(int n) {
        assert n >= 0;
        int log = 1;
        int m = 10;
        while (m < n) {
            m *= 10;
            log++;
        }
        return log;
    }
    
}
