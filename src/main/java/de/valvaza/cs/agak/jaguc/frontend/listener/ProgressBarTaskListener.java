package de.valvaza.cs.agak.jaguc.frontend.listener;

import de.valvaza.cs.agak.jaguc.backend.TaskListener;

import java.util.Hashtable;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Shows a task's progress in a progress bar: the message as the bar's string and done of total as
 * its value. An unknown total (0 or less) shows an empty bar. Success fills the bar. The bar is
 * changed on the event dispatch thread; every report is then passed on to the next listener, if
 * any, on the reporting thread.
 */
public class ProgressBarTaskListener implements TaskListener {

    private final JProgressBar progressBar;
    private final TaskListener next;

    public ProgressBarTaskListener(JProgressBar progressBar) {
        this(progressBar, null);
    }

    public ProgressBarTaskListener(JProgressBar progressBar, TaskListener next) {
        this.progressBar = progressBar;
        this.next = next;
    }

    @Override
    public void reportProgress(final String message, final long done, final long total) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                progressBar.setIndeterminate(false);
                progressBar.setString(message);
                if (total <= 0L) {
                    progressBar.setValue(0);
                    progressBar.setMaximum(1);
                } else {
                    long t = total;
                    long d = Math.min(Math.max(done, 0L), total);
                    // JProgressBar takes ints: scale both down until the total fits
                    while (t > Integer.MAX_VALUE) {
                        t /= 10L;
                        d /= 10L;
                    }
                    progressBar.setMinimum(0);
                    progressBar.setMaximum((int) t);
                    progressBar.setValue((int) d);
                }
            }
        });
        if (next != null) {
            next.reportProgress(message, done, total);
        }
    }

    @Override
    public void reportSuccess(Hashtable<String, Object> results) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                progressBar.setIndeterminate(false);
                progressBar.setValue(progressBar.getMaximum());
            }
        });
        if (next != null) {
            next.reportSuccess(results);
        }
    }

    @Override
    public void reportFail(Hashtable<String, Object> results) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                progressBar.setIndeterminate(false);
            }
        });
        if (next != null) {
            next.reportFail(results);
        }
    }
}
