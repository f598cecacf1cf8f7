package de.valvaza.cs.agak.jaguc.cluster.root;

import de.valvaza.cs.agak.jaguc.backend.TaskListener;
import de.valvaza.cs.agak.jaguc.frontend.listener.LinearExtrapolatingTaskListener;
import de.valvaza.cs.agak.jaguc.frontend.listener.ProgressBarTaskListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Window of the cluster root that shows the progress of one mass aligning job running in the
 * background (started with <code>-w</code>). Progress goes to a progress bar with an estimate of
 * the time left; success and failure are written below it. A failure report carries the failed
 * <code>"step"</code> and its <code>"cause"</code>.
 */
public class BackgroundSampleRunFrame extends JFrame implements TaskListener {

	private static final long serialVersionUID = 1L;

	private final Logger logger = Logger.getLogger(getClass());

	private final String jobId;

	private final JProgressBar progressBar = new JProgressBar();

	private final JTextArea statusText = new JTextArea(6, 50);

	/** Adds the time left to the progress messages and shows them in the progress bar. */
	private final TaskListener progressListener;

	/**
	 * @param jobId the name of the job, shown in title and header
	 */
	public BackgroundSampleRunFrame(final String jobId) {
		super("JAguc Cluster-Root - " + jobId);
		this.jobId = jobId;
		this.progressListener = new LinearExtrapolatingTaskListener(new ProgressBarTaskListener(progressBar));

		progressBar.setStringPainted(true);
		progressBar.setString("Waiting for the job to start ...");
		progressBar.setPreferredSize(new Dimension(500, 24));
		statusText.setEditable(false);
		statusText.setLineWrap(true);
		statusText.setWrapStyleWord(true);
		statusText.setText("Processing mass aligning job " + jobId + " on the cluster.");

		JPanel content = new JPanel(new BorderLayout(8, 8));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(new JLabel("Mass aligning job " + jobId), BorderLayout.NORTH);
		content.add(progressBar, BorderLayout.CENTER);
		content.add(new JScrollPane(statusText), BorderLayout.SOUTH);
		setContentPane(content);
		pack();
		setLocationRelativeTo(null);
	}

	@Override
	public void reportProgress(final String message, final long done, final long total) {
		progressListener.reportProgress(message, done, total);
	}

	@Override
	public void reportSuccess(final Hashtable<String, Object> results) {
		logger.info("<reportSuccess>\tJob " + jobId + " finished");
		progressListener.reportSuccess(results);
		showStatus("Job finished", "Mass aligning job " + jobId + " finished successfully. You may close this window.");
	}

	/**
	 * Shows the failed step and the cause, including the causes behind it.
	 */
	@Override
	public void reportFail(final Hashtable<String, Object> results) {
		Object step = results == null ? null : results.get("step");
		Object cause = results == null ? null : results.get("cause");
		logger.warn("<reportFail>\tJob " + jobId + " failed at step " + step);
		progressListener.reportFail(results);

		StringBuilder text = new StringBuilder("Mass aligning job " + jobId + " failed");
		if (step != null) {
			text.append(" at step ").append(step);
		}
		text.append('.');
		if (cause instanceof Throwable) {
			for (Throwable t = (Throwable) cause; t != null; t = t.getCause()) {
				// a wrapper whose message is just its cause adds nothing
				if (t.getCause() == null || !t.getCause().toString().equals(t.getMessage())) {
					text.append("\n").append(t.getMessage() != null ? t.getMessage() : t.toString());
				}
			}
		} else if (cause != null) {
			text.append("\n").append(cause);
		}
		showStatus("Job failed", text.toString());
	}

	private void showStatus(final String barText, final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				progressBar.setString(barText);
				statusText.setText(text);
			}
		});
	}
}
