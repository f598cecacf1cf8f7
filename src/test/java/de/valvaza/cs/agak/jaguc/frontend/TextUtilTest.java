/*
 * Checks that time spans are rounded to whole seconds and shown in at most their two largest
 * units. It also checks that tooltip text breaks runs longer than TOOLTIP_LINE_LENGTH, with tags
 * and entities handled as described inside.
 */
package de.valvaza.cs.agak.jaguc.frontend;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextUtilTest {

    @Test
    public void formatsTimeSpansRoundedToSeconds() {
        // A negative span becomes 0 s, and 500 ms rounds up to 1 s.
        assertEquals("0 s", TextUtil.formatTimeSpan(-5000));
        assertEquals("1 s", TextUtil.formatTimeSpan(500));
        assertEquals("59 s", TextUtil.formatTimeSpan(59_400));
        assertEquals("2 min 5 s", TextUtil.formatTimeSpan(125_000));
        // 2 h 7 min 20 s drops the seconds, and 28 h becomes 1 d 4 h.
        assertEquals("2 h 7 min", TextUtil.formatTimeSpan((2 * 60 + 7) * 60_000L + 20_000));
        assertEquals("1 d 4 h", TextUtil.formatTimeSpan(28 * 3_600_000L));
    }

    @Test
    public void tooltipifyBreaksLongRunsButNotTagsOrEntities() {
        final StringBuilder seq = new StringBuilder();
        for (int i = 0; i < TextUtil.TOOLTIP_LINE_LENGTH + 5; i++) {
            seq.append(i % 2 == 0 ? 'A' : 'C');
        }
        final String s = seq.toString();
        // The run is TOOLTIP_LINE_LENGTH + 5 long, so it breaks once after TOOLTIP_LINE_LENGTH
        // characters. The "<p/>" before it does not count, and the newline becomes "<br/>".
        assertEquals("<p/>" + s.substring(0, TextUtil.TOOLTIP_LINE_LENGTH) + "<br/>"
                + s.substring(TextUtil.TOOLTIP_LINE_LENGTH) + "<br/>x",
                TextUtil.tooltipify("<p/>" + s + "\nx"));
        // a tag or white space starts a new run; an entity counts as one character
        final String entities = s.substring(0, TextUtil.TOOLTIP_LINE_LENGTH - 1) + "&mdash;";
        // TOOLTIP_LINE_LENGTH - 1 letters plus one entity fill a line exactly, so neither run is
        // broken.
        assertEquals("<b>" + entities + "</b> " + entities, TextUtil.tooltipify("<b>" + entities + "</b> " + entities));
    }
}
