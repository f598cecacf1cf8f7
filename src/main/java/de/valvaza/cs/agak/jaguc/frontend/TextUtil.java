package de.valvaza.cs.agak.jaguc.frontend;

/**
 * Helpers for the texts shown in labels, tooltips and progress bars.
 */
public final class TextUtil {

    /**
     * Swing does not wrap tooltips, so {@link #tooltipify(String)} breaks runs of visible
     * characters longer than this.
     */
    public static final int TOOLTIP_LINE_LENGTH = 80;

    private TextUtil() {
    }

    /**
     * Encloses the text in html tags, so that Swing components render it as HTML.
     */
    public static String wrapInHtmlTags(String text) {
        return "<html>" + text + "</html>";
    }

    /**
     * Makes HTML text fit for a tooltip: line feeds become line breaks, and a run of more than
     * {@link #TOOLTIP_LINE_LENGTH} visible characters without white space or tag (a long
     * sequence, for example) is broken into lines of that length. Tags are copied unchanged, and
     * a character entity counts as one character.
     */
    public static String tooltipify(String html) {
        final StringBuilder result = new StringBuilder(html.length() + 16);
        int run = 0;
        for (int i = 0; i < html.length(); i++) {
            final char c = html.charAt(i);
            if (c == '<') {
                int end = html.indexOf('>', i);
                if (end < 0) {
                    end = html.length() - 1;
                }
                result.append(html, i, end + 1);
                i = end;
                run = 0;
            } else if (c == '\n') {
                result.append("<br/>");
                run = 0;
            } else if (Character.isWhitespace(c)) {
                result.append(c);
                run = 0;
            } else {
                if (run == TOOLTIP_LINE_LENGTH) {
                    result.append("<br/>");
                    run = 0;
                }
                final int entityEnd = c == '&' ? html.indexOf(';', i) : -1;
                // an entity such as &mdash; is one visible character
                if (entityEnd > i && entityEnd - i <= 8) {
                    result.append(html, i, entityEnd + 1);
                    i = entityEnd;
                } else {
                    result.append(c);
                }
                run++;
            }
        }
        return result.toString();
    }

    /**
     * Formats a duration for the user, rounded to seconds: "42 s", "3 min 5 s", "2 h 7 min",
     * "1 d 4 h". Negative spans count as zero.
     */
    public static String formatTimeSpan(long millis) {
        final long seconds = Math.max(0L, (millis + 500L) / 1000L);
        if (seconds < 60L) {
            return seconds + " s";
        }
        if (seconds < 3600L) {
            return seconds / 60L + " min " + seconds % 60L + " s";
        }
        final long minutes = seconds / 60L;
        if (minutes < 24L * 60L) {
            return minutes / 60L + " h " + minutes % 60L + " min";
        }
        final long hours = minutes / 60L;
        return hours / 24L + " d " + hours % 24L + " h";
    }
}
