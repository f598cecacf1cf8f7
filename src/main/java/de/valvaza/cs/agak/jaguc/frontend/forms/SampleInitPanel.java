/*
 * Swing panel that imports sequence data from a FASTA file into one sample, with optional
 * truncation, singleton removal and minimum or maximum length filters. setSample resets the panel
 * for a new sample. Choosing a file, via the open button or a click on the empty path field, sets
 * loaded and enables Import. Import runs the importer and then the DAO insert on a background
 * thread, marshalling every widget change onto the event dispatch thread. The listener registered
 * in afterPropertiesSet writes successMessage or shows a failure, and once done is true the Import
 * button, relabelled "Proceed", selects the sample instead of importing again.
 */
package de.valvaza.cs.agak.jaguc.frontend.forms;

import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.TaskListener;
import de.valvaza.cs.agak.jaguc.backend.persistence.InputSequenceDao;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.SequenceImporter;
import de.valvaza.cs.agak.jaguc.data.MutableSample;
import de.valvaza.cs.agak.jaguc.data.stringize.ToStringMode;
import de.valvaza.cs.agak.jaguc.frontend.ActiveSampleAndSampleRunSelector;
import de.valvaza.cs.agak.jaguc.frontend.Icons;
import de.valvaza.cs.agak.jaguc.frontend.StatusDisplay;
import de.valvaza.cs.agak.jaguc.frontend.TextUtil;
import de.valvaza.cs.agak.jaguc.frontend.listener.LinearExtrapolatingTaskListener;
import de.valvaza.cs.agak.jaguc.frontend.listener.ProgressBarTaskListener;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;

class SampleInitPanel extends ContentPanel implements InitializingBean {
	private static final Logger logger = Logger.getLogger(SampleInitPanel.class);
	private ActiveSampleAndSampleRunSelector activeSelector; 
	private StatusDisplay statusDisplay;
	/**
	 * Target of the import; it receives the checksum and then the sequences, and is handed to
	 * activeSelector on "Proceed".
	 */
	private MutableSample sample;
	/**
	 * File picked in the chooser, null until one is chosen; setSample clears it, and a non-null
	 * value also becomes the chooser's start path the next time the chooser opens.
	 */
	private File loaded = null;
	/**
	 * True after a finished import, which turns the next Import press into "Proceed"; volatile
	 * because setSample and the completion runnable may write it from different threads.
	 */
	private volatile boolean done = false;
	
	private SequenceImporter importer;
	private InputSequenceDao inputSequenceDao;
	/**
	 * Written on the event dispatch thread by the listener callbacks and shown by the completion
	 * runnable, which uses whatever value is present when it runs.
	 */
	private String successMessage;

	/**
	 * Creates new form SampleInitPanel
	 */
	SampleInitPanel() {
		// The header starts empty and is filled from the sample in setSample.
		super(Icons.ICON_SAMPLE, "");
		initComponents();
	}

	@Required
	public void setInputSequenceDao(InputSequenceDao inputSequenceDao) {
		this.inputSequenceDao = inputSequenceDao;
	}

	@Required
	public void setImporter(SequenceImporter importer) {
		this.importer = importer;
	}
	
	@Required
	public void setActiveSelector(ActiveSampleAndSampleRunSelector activeSelector) {
		this.activeSelector = activeSelector;
	}
	
	@Required
	public void setStatusDisplay(StatusDisplay statusDisplay) {
		this.statusDisplay = statusDisplay;
	}

	public void setSample(final MutableSample sample) {
		this.sample = sample;
		// Header is the sample's HTML short view wrapped in HTML tags; a null sample throws here
		// before any state is reset.
		setHeader(TextUtil.wrapInHtmlTags(sample.getShortView(ToStringMode.HTML)));
		// Clearing loaded and done lets one panel instance be reused for another sample without
		// carrying over the old file or the Proceed state.
		loaded = null;
		done = false;
		
		// Widget reset is posted to the event dispatch thread because setSample may be called from
		// elsewhere; Import stays disabled until a new file is chosen.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				textFile.setText(null);
				buttonImport.setText("Import");
				buttonImport.setEnabled(false);
				buttonOpenFile.setEnabled(true);
				progress.setString("");
				labelStatus.setIcon(null);
			}
		});
	}

	public void afterPropertiesSet() throws Exception {
		// The anonymous listener is the innermost of three: it is handed to a
		// ProgressBarTaskListener bound to the progress bar, which is in turn wrapped by a
		// LinearExtrapolatingTaskListener, and only the outer wrapper is registered.
		TaskListener customListener = new LinearExtrapolatingTaskListener(new ProgressBarTaskListener(progress,
				new TaskListener() {

					public void reportSuccess(final Hashtable<String, Object> results) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								logger.info("<run>\tSequences successfully read");
								// Reads the keys "total", "uniques" and "singletons"; for example
								// 500, 120 and 40 give "500 sequences (120 unique tags) read, 40
								// of which occurred only once.", and a missing key appears as
								// "null" through string concatenation.
								successMessage = results.get("total") +
												" sequences (" +
												results.get("uniques") +
												" unique tags) read, " +
												results.get("singletons") +
												" of which occurred only once.";
							}});
					}

					public void reportFail(final Hashtable<String, Object> results) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								labelStatus.setIcon(Icons.ICON_NOK);
								// The results must carry a BackendException under this key; both
								// the cast and cause.getMessage() rely on it.
								BackendException cause = (BackendException) results.get("BackendException");
								logger.warn("<run>\tSequence import failed", cause);
								successMessage = "Sequence import failed.\n" + 
										cause.getMessage();
								// Clears the busy flag and re-enables both buttons so another file
								// or another attempt can be chosen.
								statusDisplay.setWorking(false);
								buttonOpenFile.setEnabled(true);
								buttonImport.setEnabled(true);
							}});
					}

					// The parameter done shadows the field done; only total is used here.
					public void reportProgress(String message, long done, final long total) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// Only a non-positive total, such as 0 for an unknown amount of
								// work, replaces the bar text; positive totals change nothing in
								// this listener.
								if (total <= 0) {
									progress.setString("Writing sequences to database");
								}
							}
						});
					}
				}));
		// The registration happens once per panel, so every import run by this importer reports to
		// this panel's widgets.
		importer.addTaskListener(customListener);
	}
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
	private void initComponents() {

		jLabel1 = new JLabel();
		textFile = new JTextField();
		buttonOpenFile = new JButton();
		jSeparator1 = new JSeparator();
		truncate = new JCheckBox();
		truncateAfter = new JTextField();
		truncateAfterText = new JLabel();
		deleteSingletons = new JCheckBox();
		deleteShorter = new JCheckBox();
		deleteShorterInput = new JTextField();
		deleteShorterText = new JLabel();
		deleteLonger = new JCheckBox();
		deleteLongerInput = new JTextField();
		deleteLongerText = new JLabel();
		jSeparator2 = new JSeparator();
		jPanel1 = new JPanel();
		buttonImport = new JButton();
		labelStatus = new JLabel();
		progress = new JProgressBar();

		jLabel1.setText("Import sequence data:"); // NOI18N

		// The path field is read-only; a click on it opens the chooser while no file is loaded
		// (see textFileMouseClicked).
		textFile.setEditable(false);
		textFile.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				textFileMouseClicked(evt);
			}
		});

		buttonOpenFile.setIcon(Icons.ICON_OPEN);
		buttonOpenFile.setToolTipText("Load a FASTA file..."); // NOI18N
		buttonOpenFile.setMaximumSize(new Dimension(28, 28));
		buttonOpenFile.setMinimumSize(new Dimension(28, 28));
		buttonOpenFile.setPreferredSize(new Dimension(28, 28));
		buttonOpenFile.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				buttonOpenFileActionPerformed(evt);
			}
		});

		truncate.setText("Truncate sequences after:"); // NOI18N
		truncate.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				truncateActionPerformed(evt);
			}
		});

		// Default of 100; the field stays disabled until the truncate box is ticked, and its text
		// is parsed only in that case.
		truncateAfter.setText("100"); // NOI18N
		truncateAfter.setEnabled(false);

		truncateAfterText.setText("characters"); // NOI18N

		deleteSingletons.setText("Skip sequences which only occur once"); // NOI18N

		deleteShorter.setText("Skip sequences shorter than:"); // NOI18N
		deleteShorter.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				deleteShorterActionPerformed(evt);
			}
		});

		// Default of 20, parsed as the minimum length only when deleteShorter is ticked.
		deleteShorterInput.setText("20"); // NOI18N
		deleteShorterInput.setEnabled(false);
		deleteShorterInput.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				deleteShorterInputActionPerformed(evt);
			}
		});

		deleteShorterText.setText("characters"); // NOI18N

		deleteLonger.setText("Skip sequences longer than:"); // NOI18N
		deleteLonger.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				deleteLongerActionPerformed(evt);
			}
		});

		// Default of 100, parsed as the maximum length only when deleteLonger is ticked.
		deleteLongerInput.setText("100"); // NOI18N
		deleteLongerInput.setEnabled(false);

		deleteLongerText.setText("characters"); // NOI18N

		jPanel1.setLayout(new GridBagLayout());

		buttonImport.setText("Import"); // NOI18N
		// Disabled until buttonOpenFileActionPerformed sets loaded.
		buttonImport.setEnabled(false);
		buttonImport.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				buttonImportActionPerformed(evt);
			}
		});
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		jPanel1.add(buttonImport, gridBagConstraints);

		labelStatus.setMaximumSize(new Dimension(28, 28));
		labelStatus.setMinimumSize(new Dimension(28, 28));
		labelStatus.setPreferredSize(new Dimension(28, 28));
		jPanel1.add(labelStatus, new GridBagConstraints());

		// The painted string carries the text status messages during and after the import, while
		// indeterminate mode covers the reading phase.
		progress.setEnabled(false);
		progress.setPreferredSize(new Dimension(250, 23));
		progress.setString("");
		progress.setStringPainted(true);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		jPanel1.add(progress, gridBagConstraints);

		// Vertical order: heading, file row, separator, truncate row, singleton box, shorter row,
		// longer row, separator, then the sub-panel with Import, status icon and progress bar.
		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(jPanel1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
								.addComponent(deleteSingletons, GroupLayout.Alignment.LEADING)
								.addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
										.addComponent(truncate)
										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(truncateAfter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(truncateAfterText))
								.addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
								.addGroup(layout.createSequentialGroup()
										.addComponent(textFile, GroupLayout.DEFAULT_SIZE, 342, Short.MAX_VALUE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(buttonOpenFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addComponent(jLabel1, GroupLayout.Alignment.LEADING)
								.addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
												.addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
														.addComponent(deleteShorter)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(deleteShorterInput))
												.addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
														.addComponent(deleteLonger)
														.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
														.addComponent(deleteLongerInput, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addGroup(layout.createSequentialGroup()
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(deleteLongerText))
												.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(deleteShorterText))))
								.addComponent(jSeparator2, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE))
						.addContainerGap())
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jLabel1)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(buttonOpenFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(textFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(truncate)
								.addComponent(truncateAfter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(truncateAfterText))
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(deleteSingletons)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(deleteShorter)
								.addComponent(deleteShorterInput, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(deleteShorterText))
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(deleteLonger)
								.addComponent(deleteLongerInput, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(deleteLongerText))
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(33, Short.MAX_VALUE))
				);
	}// </editor-fold>//GEN-END:initComponents

	private void buttonOpenFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonOpenFileActionPerformed
		// Start directory: the first line of ~/.jaguc2/DataDir if it names an existing path;
		// otherwise %ProgramData%\JAguc if present, else %ProgramData%, else user.dir.
		String path = null;
		try {
			File dataDirFile = new File(
					new File( System.getProperty( "user.home" ), ".jaguc2" ),
							"DataDir");
			BufferedReader in =
				new BufferedReader(
						new FileReader( dataDirFile ) );
			path = in.readLine();
			in.close();
		} catch (IOException ex) {
			/*handled later anyway*/
		}
		if (path == null || !new File(path).exists()) {
			String programData = System.getenv("ProgramData");
			if (programData != null) {
				String possibleLocation = programData + System.getProperty("file.separator") + "JAguc";
				// Example: ProgramData set to C:\ProgramData with a JAguc subfolder gives
				// C:\ProgramData\JAguc; without that subfolder, C:\ProgramData.
				if (new File(possibleLocation).exists()) 
					path = possibleLocation;
				else
					path = programData;
			} else
				path = System.getProperty("user.dir");
		}

		// A file chosen earlier takes precedence over all the defaults above.
		path = loaded != null ? loaded.getPath() : path;

		JFileChooser chooser = new JFileChooser(path);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileHidingEnabled(true);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter(new FileNameExtensionFilter("FASTA Sequence Files (*.fna)", "fna"));
		// The dialog's return value is not checked; only getSelectedFile decides whether loaded
		// changes.
		chooser.showOpenDialog(this);
		if (chooser.getSelectedFile() != null) {
			loaded = chooser.getSelectedFile();
			textFile.setText(loaded.getAbsolutePath());
		}
		
		// Enables Import whenever any file is loaded, including one kept from an earlier pick when
		// nothing new was selected.
		if (loaded != null) buttonImport.setEnabled(true);
	}//GEN-LAST:event_buttonOpenFileActionPerformed

	private void buttonImportActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonImportActionPerformed
		// Second role of the button after a finished import: hand the sample to the selector and
		// do nothing else.
		if (done) {
			activeSelector.selectSample(sample);
			return;
		}
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				buttonOpenFile.setEnabled(false);

				buttonImport.setEnabled(false);
				progress.setEnabled(true);
				labelStatus.setIcon(Icons.ICON_PROC);
				progress.setString("Reading input file");
				progress.setIndeterminate(true);
			}
		});
		
		// Called on the event dispatch thread, before the worker starts, so the busy flag is set
		// before any listener callback can clear it.
		statusDisplay.setWorking(true);
		new Thread() {
			public void run() {
				try {
					// Checkbox states and field texts are read on the worker thread, as they stand
					// at the moment it starts.
					boolean truncate = SampleInitPanel.this.truncate.isSelected();
					boolean deleteSingletons = SampleInitPanel.this.deleteSingletons.isSelected();
					boolean deleteShorter = SampleInitPanel.this.deleteShorter.isSelected();
					boolean deleteLonger = SampleInitPanel.this.deleteLonger.isSelected();

					// An unticked option passes null for its setting; a ticked one with text such
					// as "abc" throws NumberFormatException before the importer is called.
					Integer truncateAfter = null;
					if (truncate)
						truncateAfter = Integer.parseInt(SampleInitPanel.this.truncateAfter.getText());
					Integer minLength = null;
					if (deleteShorter)
						minLength = Integer.parseInt(deleteShorterInput.getText());
					Integer maxLength = null;
					if (deleteLonger)
						maxLength = Integer.parseInt(deleteLongerInput.getText());

					SequenceImporter.Settings settings = SequenceImporter.Settings.defaults()
							.withTruncateAfterLength(truncateAfter)
							.withDeleteSingletons(deleteSingletons)
							.withMinimumLength(minLength)
							.withMaximumLength(maxLength);
					
					// Steps run in order: import, store the checksum, insert into the database,
					// and only then attach the sequences; if the insert throws, the sample keeps
					// the checksum but not the sequences.
					SequenceImporter.Result result = importer.importSequencesFromFileFor(sample, loaded, settings);
					
					sample.setChecksum(result.getChecksum());
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							progress.setString("File read; inserting sequences in database...");
						}});
					inputSequenceDao.insertSequencesForSample(sample, result.getSequences(), result.getSeqIds());
					sample.setSequences(result.getSequences());
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Setting done here together with the "Proceed" label makes the next
							// press take the early branch in this method.
							done = true;
							labelStatus.setIcon(Icons.ICON_OK);
							progress.setIndeterminate(false);
							progress.setValue(0);
							progress.setString(successMessage);
							buttonImport.setText("Proceed");
							buttonImport.setEnabled(true);
							statusDisplay.setWorking(false);
							// Refreshes the sample tree so the newly imported data shows up there.
							activeSelector.refreshSampleTree(true);
						}});
				} catch (NumberFormatException ex) {
					statusDisplay.reportError("Invalid Number", ex);
					enableRetry();
				} catch (Exception ex) {
					statusDisplay.reportError("Error writing sequences to database", ex);
					enableRetry();
				}
			}
		}.start();
	}//GEN-LAST:event_buttonImportActionPerformed

	/** Clears the busy state of a failed import and re-enables both buttons, so the user can retry. */
	private void enableRetry() {
		// Runs on the calling worker thread, while the widget changes below are posted to the
		// event dispatch thread.
		statusDisplay.setWorking(false);
		// loaded and done are left unchanged, so pressing Import again retries with the same file
		// and the current options.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progress.setIndeterminate(false);
				progress.setString("");
				buttonOpenFile.setEnabled(true);
				buttonImport.setEnabled(true);
			}});
	}

private void textFileMouseClicked(MouseEvent evt) {//GEN-FIRST:event_textFileMouseClicked
	// Opens the chooser only while no file is loaded; after that only the button reopens it, and
	// the null event is never read by the handler.
	if (loaded == null) buttonOpenFileActionPerformed(null);
}//GEN-LAST:event_textFileMouseClicked

private void truncateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_truncateActionPerformed
	// Only enables or disables the field; its text is kept, and it is parsed only while the box is
	// ticked.
	truncateAfter.setEnabled(truncate.isSelected());
}//GEN-LAST:event_truncateActionPerformed

private void deleteShorterInputActionPerformed(ActionEvent evt) {//GEN-FIRST:event_deleteShorterInputActionPerformed
	// this event handler is left empty intentionally
	// the user must press "Import", not just <Enter>
}//GEN-LAST:event_deleteShorterInputActionPerformed

private void deleteShorterActionPerformed(ActionEvent evt) {//GEN-FIRST:event_deleteShorterActionPerformed
	// Same pattern as the truncate box: the minimum-length field is editable only while its
	// checkbox is ticked.
	deleteShorterInput.setEnabled(deleteShorter.isSelected());
}//GEN-LAST:event_deleteShorterActionPerformed

private void deleteLongerActionPerformed(ActionEvent evt) {//GEN-FIRST:event_deleteLongerActionPerformed
	// Same pattern for the maximum-length field and its checkbox.
	deleteLongerInput.setEnabled(deleteLonger.isSelected());
}//GEN-LAST:event_deleteLongerActionPerformed


	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton buttonImport;
	private JButton buttonOpenFile;
	private JCheckBox deleteLonger;
	private JTextField deleteLongerInput;
	private JLabel deleteLongerText;
	private JCheckBox deleteShorter;
	private JTextField deleteShorterInput;
	private JLabel deleteShorterText;
	private JCheckBox deleteSingletons;
	private JLabel jLabel1;
	private JPanel jPanel1;
	private JSeparator jSeparator1;
	private JSeparator jSeparator2;
	/**
	 * Shows ICON_PROC while importing, ICON_OK after success and ICON_NOK after a reported
	 * failure; setSample clears it.
	 */
	private JLabel labelStatus;
	/**
	 * Targets of the progress listener chain built in afterPropertiesSet as well as of the direct
	 * status text updates.
	 */
	private JProgressBar progress;
	private JTextField textFile;
	private JCheckBox truncate;
	private JTextField truncateAfter;
	private JLabel truncateAfterText;
	// End of variables declaration//GEN-END:variables
}
