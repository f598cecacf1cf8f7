/*
 * Checks that the extrapolating listener appends a remaining-time estimate to progress messages.
 * The estimate comes from the rate since a task's first report, and the listener starts over on a
 * new total, on a lower done count, or after success. A fake clock replaces now(), and every
 * report goes to a recording listener. The last test checks that the progress bar listener scales
 * totals beyond int range and passes reports on.
 */
package de.valvaza.cs.agak.jaguc.frontend.listener;

import static org.junit.Assert.assertEquals;

import de.valvaza.cs.agak.jaguc.backend.TaskListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class LinearExtrapolatingTaskListenerTest {

    private final List<String> messages = new ArrayList<String>();
    /**
     * Milliseconds returned by the overridden now(); progress() sets it before each report.
     */
    private long clock;

    private final LinearExtrapolatingTaskListener listener = new LinearExtrapolatingTaskListener(
            new TaskListener() {
                @Override
                public void reportSuccess(Hashtable<String, Object> results) {
                    messages.add("success");
                }

                @Override
                public void reportFail(Hashtable<String, Object> results) {
                    messages.add("fail");
                }

                @Override
                public void reportProgress(String message, long done, long total) {
                    messages.add(message);
                }
            }) {
        @Override
        long now() {
            return clock;
        }
    };

    private void progress(long at, long done, long total) {
        clock = at;
        listener.reportProgress("Aligning", done, total);
    }

    @Test
    public void extrapolatesFromTheProgressSinceTheTaskStarted() {
        progress(1_000, 10, 110);
        progress(21_000, 60, 110); // 50 units in 20 s, 50 left
        progress(22_000, 60, -1); // unknown total
        assertEquals("Aligning", messages.get(0));
        // From 10 to 60 units in 20,000 ms is 400 ms per unit, and the 50 units left make 20,000
        // ms, shown as 20 s.
        assertEquals("Aligning (about 20 s left)", messages.get(1));
        // An unknown total (-1) gives no estimate.
        assertEquals("Aligning", messages.get(2));
    }

    @Test
    public void startsOverWhenTotalChangesDoneGoesBackOrATaskEnds() {
        progress(0, 0, 100);
        progress(10_000, 50, 100);
        progress(11_000, 0, 40); // next task
        progress(15_000, 20, 40);
        progress(16_000, 5, 40); // went back: a new task
        progress(17_000, 10, 40);
        listener.reportSuccess(new Hashtable<String, Object>());
        progress(100_000, 10, 40);
        progress(102_000, 40, 40); // finished: nothing left to estimate
        // 50 units in 10 s with 50 left gives 10 s.
        assertEquals("Aligning (about 10 s left)", messages.get(1));
        // The total changed at 11,000, so that report starts over, and 20 units in 4 s with 20
        // left gives 4 s.
        assertEquals("Aligning (about 4 s left)", messages.get(3));
        // done fell to 5 at 16,000, which starts a new task. 5 more units in 1 s with 30 left
        // gives 6 s.
        assertEquals("Aligning (about 6 s left)", messages.get(5));
        assertEquals("success", messages.get(6));
        // Both reports after success get no estimate: the first starts a new task, and at 102,000
        // done equals total.
        assertEquals("Aligning", messages.get(7));
        assertEquals("Aligning", messages.get(8));
    }

    @Test
    public void progressBarShowsHugeTotalsScaledAndPassesReportsOn() throws Exception {
        final JProgressBar bar = new JProgressBar();
        // The totals are beyond int range. The bar still shows half done, and the message reaches
        // the wrapped listener unchanged.
        new ProgressBarTaskListener(bar, listener).reportProgress("Aligning", 2_500_000_000L, 5_000_000_000L);
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                // flushes the bar's update
            }
        });
        assertEquals("Aligning", bar.getString());
        assertEquals(0.5, bar.getPercentComplete(), 1e-9);
        assertEquals("Aligning", messages.get(0));
    }
}
