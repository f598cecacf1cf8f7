package de.valvaza.cs.agak.jaguc.frontend.listener;

import de.valvaza.cs.agak.jaguc.backend.TaskListener;
import de.valvaza.cs.agak.jaguc.frontend.TextUtil;

import java.util.Hashtable;

/**
 * Adds an estimate of the time left to every progress message and passes the reports on to the
 * next listener. The estimate extrapolates linearly from the progress made since the task
 * started: a task started when the first report with a known total arrives, and again whenever
 * the total changes, done goes back, or a task succeeded or failed. Reports of an unknown total
 * (0 or less) and reports before any progress pass unchanged.
 */
public class LinearExtrapolatingTaskListener implements TaskListener {

    private final TaskListener next;

    private boolean started = false;
    private long startTime;
    private long startDone;
    private long lastDone;
    private long lastTotal;

    public LinearExtrapolatingTaskListener(TaskListener next) {
        this.next = next;
    }

    @Override
    public void reportProgress(String message, long done, long total) {
        final long now = now();
        String extended = message;
        synchronized (this) {
            if (total <= 0L) {
                started = false;
            } else {
                if (!started || total != lastTotal || done < lastDone) {
                    started = true;
                    startTime = now;
                    startDone = done;
                }
                lastDone = done;
                lastTotal = total;
                if (done > startDone && done < total) {
                    final double millisPerUnit = (double) (now - startTime) / (done - startDone);
                    final long left = Math.round(millisPerUnit * (total - done));
                    extended = message + " (about " + TextUtil.formatTimeSpan(left) + " left)";
                }
            }
        }
        next.reportProgress(extended, done, total);
    }

    @Override
    public void reportSuccess(Hashtable<String, Object> results) {
        synchronized (this) {
            started = false;
        }
        next.reportSuccess(results);
    }

    @Override
    public void reportFail(Hashtable<String, Object> results) {
        synchronized (this) {
            started = false;
        }
        next.reportFail(results);
    }

    /**
     * The clock the estimate is based on.
     */
    long now() {
        return System.currentTimeMillis();
    }
}
