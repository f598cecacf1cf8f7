/*
 * Builds the form for a new analysis run of a sample and drives that run from the controls the
 * user sets. One of setSampleWithFilter or setSampleWithSimFile must be called first. Either one
 * sets sample, filter, numberFiltered, tableModel and the score combo, and makes the score and
 * file controls editable or read-only. The Run button checks the score and thresholds, builds a
 * mass aligning job and starts one of two threads. localRunner aligns or reads stored alignments,
 * clusters once per threshold, stores the runs and can classify them with BLAST. distributedRunner
 * serializes the job and hands it to a separate process. The threads share one task listener that
 * feeds the progress bar, and they post their changes to this panel's widgets to the event thread,
 * with setWorking switching the busy state on and off around each run.
 */
package de.valvaza.cs.agak.jaguc.frontend.forms;

import de.valvaza.cs.agak.jaguc.Viewable;
import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.TaskListener;
import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligner;
import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligners;
import de.valvaza.cs.agak.jaguc.backend.aligning.preprocessing.Preprocessors;
import de.valvaza.cs.agak.jaguc.backend.clustering.Clusterer;
import de.valvaza.cs.agak.jaguc.backend.clustering.ClustererFactory;
import de.valvaza.cs.agak.jaguc.backend.clustering.Clusterers;
import de.valvaza.cs.agak.jaguc.backend.clustering.UPGMAParametersImpl;
import de.valvaza.cs.agak.jaguc.backend.evaluation.SequenceIdentificator;
import de.valvaza.cs.agak.jaguc.backend.persistence.SampleRunDao;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.ListReader;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.SequenceFilter;
import de.valvaza.cs.agak.jaguc.backend.settings.SettingsAware;
import de.valvaza.cs.agak.jaguc.backend.simfiles.Converter;
import de.valvaza.cs.agak.jaguc.backend.simfiles.SimilarityFile;
import de.valvaza.cs.agak.jaguc.backend.simfiles.SimilarityFileHeader;
import de.valvaza.cs.agak.jaguc.backend.simfiles.WritingDiskAligner;
import de.valvaza.cs.agak.jaguc.data.MutableBlastHitCluster;
import de.valvaza.cs.agak.jaguc.data.MutableSampleRun;
import de.valvaza.cs.agak.jaguc.data.Sample;
import de.valvaza.cs.agak.jaguc.data.SampleRunImpl;
import de.valvaza.cs.agak.jaguc.data.aligning.AlignmentScore;
import de.valvaza.cs.agak.jaguc.data.aligning.GenericScore;
import de.valvaza.cs.agak.jaguc.data.aligning.IUBScore;
import de.valvaza.cs.agak.jaguc.data.settings.Key;
import de.valvaza.cs.agak.jaguc.data.settings.Settings;
import de.valvaza.cs.agak.jaguc.data.stringize.ToStringMode;
import de.valvaza.cs.agak.jaguc.frontend.ActiveSampleAndSampleRunSelector;
import de.valvaza.cs.agak.jaguc.frontend.HelpLabel;
import de.valvaza.cs.agak.jaguc.frontend.Icons;
import de.valvaza.cs.agak.jaguc.frontend.ScoreCellRenderer;
import de.valvaza.cs.agak.jaguc.frontend.ScoreTableModel;
import de.valvaza.cs.agak.jaguc.frontend.StatusDisplay;
import de.valvaza.cs.agak.jaguc.frontend.TextUtil;
import de.valvaza.cs.agak.jaguc.frontend.listener.LinearExtrapolatingTaskListener;
import de.valvaza.cs.agak.jaguc.frontend.listener.ProgressBarTaskListener;
import de.valvaza.cs.agak.jaguc.remote.ClusterRootException;
import de.valvaza.cs.agak.jaguc.remote.MassAligningJob;
import de.valvaza.cs.agak.jaguc.remote.MassAligningJobImpl;
import de.valvaza.cs.agak.jaguc.remote.NetworkUtils;
import de.valvaza.cs.agak.jaguc.remote.RemoteMassAligner;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.lang.SerializationUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Required;

/**
 *
 * A panel to create a new sample run. Things done by this panel include
 * setting the alignment score, where to store the alignments, configuring the
 * clusterer and starting the analysis. The panel has mainly two states: Either
 * the sample has already been analysed (due to having a similarity file) or it
 * has not been analysed yet. In the latter case, the user can enter all the
 * information and <code>buttonStart</code> starts the analysis. Note that the
 * clustering of the aligning of the sequences is not done in the GUI thread.
 * Since the aligners and clusterers implement methods to report progress to
 * the GUI, a {@link LinearExtrapolatingTaskListener} fills the progress bar on
 * the bottom.
 */
@SuppressWarnings("serial")
class SampleRunInitPanel extends ContentPanel implements SettingsAware {

    /**
     * One logger per concrete class, so messages name this panel's class.
     */
    private final Logger logger = Logger.getLogger(getClass());

    /**
     * Holds the per-symbol penalties of the current score. A new model is created on each
     * setSample call, and scoreEdited, comboScoreActionPerformed and comboClustererActionPerformed
     * all read it, so they depend on one of those setters having run.
     */
    private ScoreTableModel tableModel;
    private StatusDisplay statusDisplay;
    private ActiveSampleAndSampleRunSelector activeSelector;
    /**
     * The sample being analysed, set by either setSample method and read by the runners and the
     * job id builder.
     */
    private Sample sample;
    /**
     * In the filter case it comes from the caller. After setSampleWithSimFile it is the filter
     * stored in the file header, so the alphabet always matches the score table.
     */
    private SequenceFilter filter;
    /**
     * Number of sequences that pass the filter, used only for the file size estimate. With a
     * loaded file it is copied from the header instead of being counted.
     */
    private int numberFiltered;

    /**
     * Non-null only after setSampleWithSimFile. It makes localRunner read stored alignments
     * instead of aligning, keeps the file controls disabled in setWorking, and skips the
     * writability probe in buttonStart.
     */
    private SimilarityFile readSimFile;
    /**
     * Target for new alignments. It is null after loading a sim file, and buttonStart then opens
     * the chooser first whenever the write box is checked.
     */
    private File simFileToWrite;
    /**
     * Used only by localRunner, and only when the BLAST box is checked, to classify all clusters
     * of all runs in one call.
     */
    private SequenceIdentificator blastLookup;
    /**
     * Stores each finished run with its clusters, and later the BLAST hits for each run.
     */
    private SampleRunDao sampleRunDao;
    /**
     * Replaced on every settings callback. setWorking, both runners and the job file button read
     * it, so a settings callback must come before any of them.
     */
    private Settings settings;

    /**
     * Both aligners get the shared listener when injected. localRunner picks one by the local
     * radio button's state at the time the thread runs.
     */
    private RemoteMassAligner localMassAligner;
    private RemoteMassAligner remoteMassAligner;
    /**
     * Created in the constructor, before any setter can run, so the aligner setters always have a
     * listener to register. The same instance is shared by aligners, clusterer and BLAST lookup,
     * so all progress goes to one bar.
     */
    private TaskListener taskListener;
    /**
     * The threshold parameters of the {@link UPGMAParametersImpl} when the user
     * last selected an ordinary clusterer.
     */
    private transient String lastNonDummyThresholds;

    /** Creates the panel and its components. */
    public SampleRunInitPanel() {
        // Passes the panel's icon and title to the shared content panel base.
        super(Icons.ICON_SAMPLERUN, "New Analysis Run");

        // Must run first: every following statement attaches to components that initComponents
        // creates.
        initComponents();

        // Shows each score by its short ASCII view instead of its toString, both in the list and
        // in the closed combo box.
        comboScore.setRenderer(new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {

                // The value is null when the combo has no selection, for example while its items
                // are being replaced; Swing then renders an empty entry.
                if (value != null)
                    value = ((Viewable) value).getShortView(ToStringMode.ASCII);

                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });

        // Add autochange to AlignmentScore callbacks
        FocusListener fl = new FocusListener() {

            public void focusGained(FocusEvent e) {
            }

            // Only focus loss is handled. By then the user has finished typing, and scoreEdited
            // compares all four fields and the table with the selected score.
            public void focusLost(FocusEvent e) {
                scoreEdited();
            }
        };
        // One listener serves all four penalty fields, so leaving any of them triggers the same
        // check.
        textDelOpen.addFocusListener(fl);
        textDelExt.addFocusListener(fl);
        textInsOpen.addFocusListener(fl);
        textInsExt.addFocusListener(fl);

        // The progress bar listener is wrapped in a linear extrapolating listener. Aligners and
        // clusterers report through this wrapper rather than setting the bar directly.
        taskListener = new LinearExtrapolatingTaskListener(new ProgressBarTaskListener(progressBar));
    }

    /**
     * Set the sequence identification service.
     *
     * @param blastLookup The BLAST look-up service implementation.
     */
    @Required
    public void setBlastLookup(SequenceIdentificator blastLookup) {
        this.blastLookup = blastLookup;
    }

    /**
     * Set the status display object.
     *
     * @param statusDisplay The status display implementation.
     */
    @Required
    public void setStatusDisplay(StatusDisplay statusDisplay) {
        this.statusDisplay = statusDisplay;
    }

    /**
     * Set the active sample and sample run selector.
     *
     * @param activeSelector The sample selector implementation.
     */
    @Required
    public void setActiveSelector(ActiveSampleAndSampleRunSelector activeSelector) {
        this.activeSelector = activeSelector;
    }

    /**
     * Set the sample run data access object.
     *
     * @param sampleRunDao The sample run DAO.
     */
    @Required
    public void setSampleRunDao(SampleRunDao sampleRunDao) {
        this.sampleRunDao = sampleRunDao;
    }

    /**
     * Set the remote sequence aligner.
     *
     * @param remoteMassAligner The remote mass aligner.
     */
    @Required
    public void setRemoteMassAligner(RemoteMassAligner remoteMassAligner) {
        // Moves the shared listener from any previously injected aligner to the new one, so a
        // replaced aligner stops feeding the bar. The argument must not be null, because the
        // listener is added to it without a check.
        if (this.remoteMassAligner != null)
            this.remoteMassAligner.removeTaskListener(taskListener);
        this.remoteMassAligner = remoteMassAligner;
        remoteMassAligner.addTaskListener(taskListener);
    }

    /**
     * Set the local sequence aligner.
     *
     * @param localMassAligner The local mass aligner.
     */
    @Required
    public void setLocalMassAligner(RemoteMassAligner localMassAligner) {
        // Same handover as for the remote aligner. Here the listener belongs to the aligner chosen
        // when the local radio button is selected.
        if (this.localMassAligner != null)
            this.localMassAligner.removeTaskListener(taskListener);
        this.localMassAligner = localMassAligner;
        localMassAligner.addTaskListener(taskListener);
    }

    /**
     * Keeps the newest settings and allows distributed mode only when the cluster support flag is
     * set.
     */
    @Override
    public void onSettingsChanged(Settings newSettings, Set<Key> changedSettings) {
        settings = newSettings;
        Boolean clusterSupported = settings.getBoolean(Key.CLUSTER_SUPPORT);
        radioDistributed.setEnabled(clusterSupported);
        // Without cluster support the selection is forced to local, and the local handler is
        // called directly with a null event, because setSelected on a radio button does not fire
        // its action listener. This resets Background and Urgent and re-enables the clustering and
        // BLAST controls.
        if (!clusterSupported) {
            radioDistributed.setSelected(false);
            radioLocally.setSelected(true);
            radioLocallyActionPerformed(null);
        }
    }

    /**
     * Retrofit the panel for the given sample/filter combination.
     *
     * @param sample The sample to change/analyse
     * @param filter The filter to apply to its sequences
     */
    public void setSampleWithFilter(Sample sample, SequenceFilter filter) {
        // Resets the per-sample state. Clearing readSimFile makes later runs align from scratch
        // instead of reading a file loaded for an earlier sample.
        this.filter = filter;
        this.sample = sample;
        this.readSimFile = null;

        // Clean up
        comboScore.removeAllItems();

        // Count sequences after filtering
        numberFiltered = 0;
        // Counts by reading every sequence through the filter, so the count is what the aligner
        // will see. For example, five sequences with two rejected by the filter end at 3.
        ListReader lr = new ListReader(sample.getSequences(), filter);
        while (lr.nextSequence() != null)
            ++numberFiltered;

        // Default score: an IUB score built with 'U' if it fits the filter's alphabet, otherwise
        // one built with 'T', otherwise null. With null, the generic score becomes the only combo
        // entry and a warning dialog is queued at the end of this method.
        AlignmentScore defaultScore;
        try {
            defaultScore = new IUBScore('U');
            defaultScore = defaultScore.isCompatible(filter.getAlphabet()) ? defaultScore : new IUBScore('T');
            defaultScore = defaultScore.isCompatible(filter.getAlphabet()) ? defaultScore : null;
        } catch (BackendException ex) {
            // With assertions enabled this fails at once. Otherwise the error is reported and the
            // method returns with sample, filter and count already set, while the table and combo
            // keep their old or emptied state.
            assert false; // Filter alphabet has no U/T?!
            statusDisplay.reportError("Error with alphabet. Should not have occurred, contact developers!", ex);
            return;
        }
        // The generic fallback has zero gap costs and a square penalty matrix sized by the
        // alphabet, all zero as Java sets new arrays. A 4-letter alphabet gives a 4x4 matrix of
        // zeros.
        final GenericScore genericScore = new GenericScore((short) 0, (short) 0, (short) 0, (short) 0,
                filter.getAlphabet(), new short[filter.getAlphabet().getSize()][filter.getAlphabet().getSize()]);

        // Score table model changes (edit) are handled by the table model.
        tableModel = new ScoreTableModel(filter.getAlphabet(), defaultScore != null ? defaultScore : genericScore);
        // The table gets a new model on each call, and the listener below is added only to that
        // model, so edits to a replaced model no longer reach scoreEdited.
        tableScore.setModel(tableModel);
        // Every edit in the penalty table runs scoreEdited, which may rebuild the combo with a
        // custom score.
        tableModel.addTableModelListener(new TableModelListener() {

            public void tableChanged(TableModelEvent e) {
                scoreEdited();
            }
        });

        // Combo order is the default score first, if there is one, and the generic score last.
        // Selecting index 0 leads the combo's action handler to copy that score into the four text
        // fields and the table.
        if (defaultScore != null)
            comboScore.addItem(defaultScore);
        comboScore.addItem(genericScore);
        comboScore.setSelectedIndex(0);

        // File size estimate
        String est = "";
        // The estimate builds a header for the counted sequences with the commuting aligner, the
        // HOPPS list generator and the score just selected. If building it fails, the label stays
        // empty and only a warning is logged.
        try {
            est = "~ " + sizeToString(WritingDiskAligner.estimateFileSize(new SimilarityFileHeader(numberFiltered,
                    this.sample.getChecksum(), this.filter, MassAligners.COMMUTING_ALIGNER, createScore(),
                    Preprocessors.HOPPS_LIST_GENERATOR)));
        } catch (BackendException ex) {
            logger.warn("<setSampleWithFilter>\tCould not compute estimate sim file size", ex);
        }
        labelEstFileSize.setText(est);

        // Suggest path for simfiles
        String path = suggestPathForSimFiles();

        // Suggest simfile
        simFileToWrite = new File(path, this.sample.getName() + ".jsf");

        // Finds a free file name: name.jsf, then name_0.jsf, name_1.jsf and so on. The regex
        // replaces an optional trailing _digits together with .jsf, so name_0.jsf becomes
        // name_1.jsf rather than name_0_1.jsf.
        int suffix = 0;
        while (simFileToWrite.exists())
        {
            simFileToWrite = new File(simFileToWrite.getAbsolutePath().replaceAll("(_\\d+)?\\.jsf", "_" + (suffix++) + ".jsf"));
        }

        // The field shows the absolute path that buttonStart and the job file button will use.
        textTargetFile.setText(simFileToWrite.getAbsolutePath());

        // Enable controls again (might have been disabled if sample was loaded earlier)
        comboScore.setEnabled(true);
        textDelOpen.setEditable(true);
        textDelExt.setEditable(true);
        textInsOpen.setEditable(true);
        textInsExt.setEditable(true);
        // Undoes what setSampleWithSimFile or choosing a dummy clusterer may have disabled. The
        // fields become editable again and the table accepts edits.
        tableModel.setEditable(true);

        // Writing is enabled and checked again, because simFileToWrite now holds a fresh
        // suggestion instead of null.
        checkWriteFile.setEnabled(true);
        checkWriteFile.setSelected(true);
        textTargetFile.setEnabled(true);
        buttonOpenTargetFile.setEnabled(true);

        // Remove any remaining btn icons and texts
        progressBar.setString("");
        // The bar and status icon are cleared, so a result from the previous sample does not show
        // for this one.
        progressBar.setEnabled(false);
        progressBar.setValue(0);
        labelStatus.setIcon(null);

        // The warning is posted with invokeLater, so it appears after this method and the current
        // event have finished.
        if (defaultScore == null)
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    JOptionPane.showMessageDialog(SampleRunInitPanel.this,
                            "The default alignment score (IUB Score) is not prepared to handle\n"
                                    + "some of the symbols you allowed (" + filter.getAlphabet() + ").\n\n"
                                    + "Use the table to configure a custom alignment score.", "JAguc",
                            JOptionPane.WARNING_MESSAGE);
                }
            });
    }

    /**
     * Get a suggested output path for output files.
     *
     * @return Suggested path. Falls back to the ProgramData folder or the
     *         working directory.
     */
    private String suggestPathForSimFiles() {
        String path = null;
        try {
            // The preferred directory is the first line of DataDir under .jaguc2 in the user's
            // home. A missing or unreadable file is only logged, and an empty file gives a null
            // line; both lead to the fallback below.
            File dataDirFile = new File(new File(System.getProperty("user.home"), ".jaguc2"), "DataDir");
            BufferedReader in = new BufferedReader(new FileReader(dataDirFile));
            path = in.readLine();
            in.close();
        } catch (IOException ex) {
            logger.warn("<setSampleWithFilter>\tCould not find dataDir file", ex);
        }

        // The preference is dropped if it is absent or names a path that does not exist. The
        // fallback is a named subfolder of the ProgramData environment folder if that subfolder
        // exists, otherwise ProgramData itself. When that variable is unset, which is usual
        // outside Windows, the working directory is used.
        if (path == null || !new File(path).exists()) {
            // Fall back to the ProgramData folder or the working directory
            String programData = System.getenv("ProgramData");
            if (programData != null) {
                String possibleLocation = programData + System.getProperty("file.separator") + "JAguc";
                if (new File(possibleLocation).exists())
                    path = possibleLocation;
                else
                    path = programData;
            }
            else
                path = System.getProperty("user.dir");
        }

        // A SimFiles subfolder is preferred whenever it exists below the chosen directory, so
        // /data becomes /data/SimFiles.
        if (new File(path, "SimFiles").exists())
            path = path + System.getProperty("file.separator") + "SimFiles";
        return path;
    }

    /**
     * Retrofit the panel for the given sample/sim file combination.
     *
     * @param sample The sample to change/analyse
     * @param readSimFile The sim file to use for the initialisation
     * @throws BackendException If the given sim file is inconsistent with the
     *         filter contained within
     */
    public void setSampleWithSimFile(Sample sample, SimilarityFile readSimFile) throws BackendException {
        // Every value needed here comes from the header, so the panel matches the stored
        // alignments instead of any current filter or score.
        final SimilarityFileHeader header = readSimFile.getHeader();
        this.sample = sample;
        this.filter = header.sequenceFilter;

        // Clean up
        comboScore.removeAllItems();

        // No counting pass is needed: the header already records how many sequences were aligned.
        numberFiltered = header.numberOfSequences;
        this.readSimFile = readSimFile;
        // Nothing is written in this mode, because the alignments already exist in readSimFile.
        simFileToWrite = null;

        // ScoreTableModel signals a score that does not fit the alphabet with
        // IllegalArgumentException, which is rethrown as BackendException. By then sample, filter
        // and readSimFile are already replaced and the combo is empty.
        try {
            tableModel = new ScoreTableModel(filter.getAlphabet(), header.alignmentScore);
        } catch (IllegalArgumentException ex) {
            // Filter and score do not fit
            throw new BackendException("Similarity file inconsistent: Score does not fit alphabet", ex);
        }
        tableScore.setModel(tableModel);

        // The stored score is the only choice, and every score control becomes read-only, since a
        // changed score would no longer match the stored alignments.
        comboScore.addItem(header.alignmentScore);
        comboScore.setSelectedIndex(0);
        comboScore.setEnabled(false);
        textDelOpen.setEditable(false);
        textDelExt.setEditable(false);
        textInsOpen.setEditable(false);
        textInsExt.setEditable(false);
        tableModel.setEditable(false);

        // Do not write this simfile again! It is already being used!
        checkWriteFile.setEnabled(false);
        checkWriteFile.setSelected(false);
        // The size estimate is cleared, since no new file will be written for this sample.
        labelEstFileSize.setText("");
        textTargetFile.setEnabled(false);
        buttonOpenTargetFile.setEnabled(false);

        // Remove any remaining btn icons and texts
        progressBar.setString("");
        progressBar.setEnabled(false);
        progressBar.setValue(0);
        labelStatus.setIcon(null);
    }

    /**
     * Turn file size in bytes to a string.
     *
     * @param bytes Size in bytes
     * @return Formatted size.
     */
    private String sizeToString(long bytes) {
        // Divides by 1024 while the result stays at least 1 and a larger unit is left, then rounds
        // to two decimals. For 1,572,864 bytes: 1536, then 1.5, giving 1.5 MB. 1023 bytes stays at
        // 1023.0 B. Sizes of 1024 TB or more are still shown in TB.
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int c = 0;
        double size = bytes;

        while (c < units.length - 1 && size / 1024.0 >= 1.0) {
            size /= 1024.0;
            ++c;
        }

        // Math.round on the value times 100, divided by 100.0, keeps two decimals but prints a
        // double, so whole numbers end in .0, as in 2.0 GB.
        return (Math.round(100.0 * size) / 100.0) + " " + units[c];
    }

    /**
     * Get the alignment score currently selected in the preset combo box.
     *
     * @return The 'current' score.
     */
    private AlignmentScore createScore() {
        // Returns whatever item the combo has selected. After scoreEdited this may be the custom
        // generic score at index 1, and it is null while the combo is empty.
        return (AlignmentScore) comboScore.getSelectedItem();
    }

    /**
     * Handler for a callback of one of the score texts field. Change the
     * current score selection to the 'custom' item.
     */
    private void scoreEdited() {
        // A penalty text field that does not parse as a short is reset to the selected score and
        // reported. The method is triggered both by focus loss and by table edits.
        AlignmentScore score = (AlignmentScore) comboScore.getSelectedItem();

        // Check whether the table or the text fields differ from the selected score
        boolean dirty = tableModel.hasChanged();

        // Each field is parsed and compared with the matching cost of the selected score. Because
        // of the short-circuit, once dirty is true the remaining fields are not parsed in this
        // block.
        try {
            dirty = dirty || Short.parseShort(textInsOpen.getText()) != score.getInsertionStartCost();
            dirty = dirty || Short.parseShort(textInsExt.getText()) != score.getInsertionCost();
            dirty = dirty || Short.parseShort(textDelOpen.getText()) != score.getDeletionStartCost();
            dirty = dirty || Short.parseShort(textDelExt.getText()) != score.getDeletionCost();
        } catch (NumberFormatException ex) {
            // Text that is not a short (range -32768 to 32767), such as "abc" or "40000", makes
            // the combo handler rewrite all four fields and the table from the selected score
            // before the error is shown.
            comboScoreActionPerformed(null);
            statusDisplay.reportError("Illegal penalty entered.", ex);
            return;
        }

        // The combo model is rebuilt with exactly two entries: the current first item and a new
        // generic score. Its arguments are insertion extension, insertion open, deletion extension
        // and deletion open, then the alphabet and the table's penalties. An earlier custom entry
        // is dropped, and selecting index 1 runs the combo handler with the new score.
        if (dirty) {
            comboScore.setModel(new DefaultComboBoxModel<AlignmentScore>(new AlignmentScore[] {
                    (AlignmentScore) comboScore.getItemAt(0),
                    new GenericScore(Short.parseShort(textInsExt.getText()), Short.parseShort(textInsOpen.getText()),
                            Short.parseShort(textDelExt.getText()), Short.parseShort(textDelOpen.getText()),
                            filter.getAlphabet(), tableModel.getPenalties()) }));
            comboScore.setSelectedIndex(1);
        }
    }

    /**
     * Set this panel to a busy state, harnessing all components except a
     * progress bar.
     *
     * @param working Whether to put the panel in the busy state
     */
    private void setWorking(boolean working) {
        // The status display is told at once on the calling thread. The widget changes are posted
        // to the event thread, because the runner threads call this method too.
        statusDisplay.setWorking(working);

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // Walks the component tree depth-first with an explicit stack. Components that are
                // JPanels are descended into but not toggled themselves, and every other component
                // is enabled or disabled. A JScrollPane is not a JPanel, so the table inside it is
                // set separately below.
                Stack<Component> comps = new Stack<Component>();
                comps.push(SampleRunInitPanel.this);
                while (!comps.empty()) {
                    Component c = comps.pop();
                    if (c instanceof JPanel)
                        for (Component child : ((JPanel) c).getComponents())
                            comps.push(child);
                    else
                        c.setEnabled(!working);
                }

                // Disable file based write
                checkWriteFile.setEnabled(!working && readSimFile == null);
                // With a loaded sim file the write box, path field and chooser button stay
                // disabled even after work ends, because that file must not be written again.
                textTargetFile.setEnabled(!working && readSimFile == null);
                buttonOpenTargetFile.setEnabled(!working && readSimFile == null);

                // Reset status
                labelStatus.setEnabled(true);
                // The status label stays enabled in both states; it shows the busy icon while
                // working and nothing afterwards.
                labelStatus.setIcon(working ? Icons.ICON_PROC : null);
                tableScore.setEnabled(!working);
                // The progress bar is the one control turned on while working and off afterwards,
                // the opposite of the blanket toggle above.
                progressBar.setEnabled(working);
                progressBar.setString("");
                if (!working)
                    progressBar.setValue(0);

                // The blanket enable above also turned on the distributed button, so it is turned
                // off again without cluster support.
                if (!settings.getBoolean(Key.CLUSTER_SUPPORT)) {
                    radioDistributed.setEnabled(false);
                }
                // After work both radio handlers are called again with null events. Only the
                // handler whose button is selected acts, and it restores the Background, Urgent,
                // clustering and BLAST controls that the blanket enable turned on.
                if (!working) {
                    radioDistributedActionPerformed(null);
                    radioLocallyActionPerformed(null);
                }
            }
        });
    }

    /**
     * Set the progress bar's value and string.
     *
     * @param msg The string to show
     * @param done Amount of work done (long to allow large values)
     * @param total Amount of the total work
     */
    void setProgressBar(final String msg, final long done, final long total) {
        // Callable from any thread. The bar is changed later on the event thread with the captured
        // values.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                progressBar.setString(msg);
                // A total of zero or less shows an empty bar with value 0 and maximum 1. The
                // runners use this for saving steps that report no measurable progress.
                if (total <= 0L) {
                    progressBar.setValue(0);
                    progressBar.setMaximum(1);
                }
                else {
                    progressBar.setMinimum(0);
                    long t = total;
                    long d = done;
                    // JProgressBar takes int values, so total and done are divided by 10 together
                    // until the total fits, keeping the ratio about the same. For a total of
                    // 5,000,000,000 and done of 2,500,000,000 this gives 500,000,000 and
                    // 250,000,000, a half-full bar.
                    while (t > Integer.MAX_VALUE) {
                        t /= 10;
                        d /= 10;
                    }
                    progressBar.setValue((int) d);
                    progressBar.setMaximum((int) t);
                }
            }
        });
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        // Every widget is created before any is configured, because later statements link labels
        // to fields and add components across panels.
        buttonsMethodChoice = new javax.swing.ButtonGroup();
        panelScore = new javax.swing.JPanel();
        comboScore = new javax.swing.JComboBox<AlignmentScore>();
        labelInsOpen = new javax.swing.JLabel();
        textInsOpen = new javax.swing.JTextField();
        labelInsExt = new javax.swing.JLabel();
        textInsExt = new javax.swing.JTextField();
        labelDelOpen = new javax.swing.JLabel();
        textDelOpen = new javax.swing.JTextField();
        labelDelExt = new javax.swing.JLabel();
        textDelExt = new javax.swing.JTextField();
        jScrollPane1 = new javax.swing.JScrollPane();
        tableScore = new javax.swing.JTable();
        panelWrite = new javax.swing.JPanel();
        checkWriteFile = new javax.swing.JCheckBox();
        labelEstFileSize = new javax.swing.JLabel();
        textTargetFile = new javax.swing.JTextField();
        buttonOpenTargetFile = new javax.swing.JButton();
        labelHelpFile = new HelpLabel();
        panelCluster = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        comboClusterer = new javax.swing.JComboBox<Clusterers>();
        jLabel2 = new javax.swing.JLabel();
        textThresholds = new javax.swing.JTextField();
        labelHelpClusterer = new HelpLabel();
        panelButtons = new javax.swing.JPanel();
        buttonStart = new javax.swing.JButton();
        progressBar = new javax.swing.JProgressBar();
        labelStatus = new javax.swing.JLabel();
        panelBlast = new javax.swing.JPanel();
        checkBlast = new javax.swing.JCheckBox();
        panelMethodChoice = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        radioLocally = new javax.swing.JRadioButton();
        radioDistributed = new javax.swing.JRadioButton();
        checkBackground = new javax.swing.JCheckBox();
        buttonCreateJobFile = new javax.swing.JButton();
        labelHelpCreateJobFile = new HelpLabel();
        checkUrgent = new javax.swing.JCheckBox();

        // The score panel uses a GridBagLayout, with the combo in the first row and the label and
        // field pairs in rows 1 to 4.
        panelScore.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory
                .createEtchedBorder(), "Alignment Score"));
        panelScore.setLayout(new java.awt.GridBagLayout());

        // The combo starts with no items; the setSample methods fill it once a sample is known.
        comboScore.setModel(new javax.swing.DefaultComboBoxModel<AlignmentScore>(new AlignmentScore[] {}));
        comboScore.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                comboScoreActionPerformed(evt);
            }
        });

        // The combo spans two columns. Its weightx of 0.2 against the table's 0.8 gives the table
        // most of any extra width.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 0.2;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        panelScore.add(comboScore, gridBagConstraints);

        labelInsOpen.setLabelFor(textInsOpen);
        labelInsOpen.setText("Insertion Open Penalty:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(11, 5, 0, 0);
        panelScore.add(labelInsOpen, gridBagConstraints);

        // Only this field gets a preferred size; the other three fields fill their cells
        // horizontally to the same width.
        textInsOpen.setPreferredSize(new java.awt.Dimension(50, 27));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(11, 7, 0, 0);
        panelScore.add(textInsOpen, gridBagConstraints);

        labelInsExt.setLabelFor(textInsExt);
        labelInsExt.setText("Insertion Extension Penalty:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        panelScore.add(labelInsExt, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 7, 0, 0);
        panelScore.add(textInsExt, gridBagConstraints);

        labelDelOpen.setLabelFor(textDelOpen);
        labelDelOpen.setText("Deletion Open Penalty:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        panelScore.add(labelDelOpen, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 7, 0, 0);
        panelScore.add(textDelOpen, gridBagConstraints);

        labelDelExt.setLabelFor(textDelExt);
        labelDelExt.setText("Deletion Extension Penalty:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 0);
        panelScore.add(labelDelExt, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 7, 5, 0);
        panelScore.add(textDelExt, gridBagConstraints);

        // A 4x4 placeholder model until a setSample call sets a ScoreTableModel. The header is
        // removed, and the ScoreCellRenderer is registered for the class the placeholder reports
        // for column 0, which is Object for a DefaultTableModel.
        tableScore.setModel(new javax.swing.table.DefaultTableModel(new Object[][] { { null, null, null, null },
                { null, null, null, null }, { null, null, null, null }, { null, null, null, null } }, new String[] {
                "Title 1", "Title 2", "Title 3", "Title 4" }));
        tableScore.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_ALL_COLUMNS);
        tableScore.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        tableScore.setTableHeader(null);
        tableScore.setDefaultRenderer(tableScore.getColumnClass(0), new ScoreCellRenderer());
        jScrollPane1.setViewportView(tableScore);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.8;
        gridBagConstraints.insets = new java.awt.Insets(5, 11, 5, 5);
        panelScore.add(jScrollPane1, gridBagConstraints);

        panelWrite.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // Writing the similarity file is on by default; the setSample methods and the mode
        // handlers set it again.
        checkWriteFile.setSelected(true);
        checkWriteFile.setText("Write Similarity File");
        checkWriteFile.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkWriteFileActionPerformed(evt);
            }
        });

        // Placeholder text: setSampleWithFilter puts the real estimate here, and
        // setSampleWithSimFile clears it.
        labelEstFileSize.setText("(~ XX MB)");

        // The path field cannot be typed in. A new target can only be chosen through the chooser
        // button next to it.
        textTargetFile.setEditable(false);

        buttonOpenTargetFile.setIcon(Icons.ICON_OPEN);
        buttonOpenTargetFile.setToolTipText("Load a similarity file...");
        buttonOpenTargetFile.setMaximumSize(new java.awt.Dimension(28, 28));
        buttonOpenTargetFile.setMinimumSize(new java.awt.Dimension(28, 28));
        buttonOpenTargetFile.setPreferredSize(new java.awt.Dimension(28, 28));
        // The button opens the save dialog, which sets both simFileToWrite and this path field.
        buttonOpenTargetFile.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonOpenTargetFileActionPerformed(evt);
            }
        });

        labelHelpFile
                .setToolTipText("<html> <h4>Similarity File</h4> JAguc can save the matrix of pairwise<br/> alignments to files. You can reuse such a<br/> file later, saving lots of runtime in future<br/> analyses. </html>");
        labelHelpFile.setIconTextGap(0);
        labelHelpFile.setPreferredSize(new java.awt.Dimension(28, 28));

        // Two rows: the write box with the size estimate, then the path field indented 33 pixels
        // and followed by the chooser and help icons.
        javax.swing.GroupLayout panelWriteLayout = new javax.swing.GroupLayout(panelWrite);
        panelWrite.setLayout(panelWriteLayout);
        panelWriteLayout.setHorizontalGroup(panelWriteLayout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                panelWriteLayout.createSequentialGroup().addGroup(
                        panelWriteLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                                panelWriteLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addComponent(checkWriteFile)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(labelEstFileSize)).addGroup(
                                panelWriteLayout.createSequentialGroup().addGap(33, 33, 33).addComponent(textTargetFile,
                                        javax.swing.GroupLayout.DEFAULT_SIZE, 675, Short.MAX_VALUE).addPreferredGap(
                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(
                                        buttonOpenTargetFile, javax.swing.GroupLayout.PREFERRED_SIZE,
                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                        javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(
                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(labelHelpFile,
                                        javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                                        javax.swing.GroupLayout.PREFERRED_SIZE))).addContainerGap()));
        panelWriteLayout.setVerticalGroup(panelWriteLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(
                        panelWriteLayout.createSequentialGroup().addContainerGap().addGroup(
                                panelWriteLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(checkWriteFile).addComponent(labelEstFileSize)).addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(
                                panelWriteLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(buttonOpenTargetFile, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(labelHelpFile,
                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(textTargetFile,
                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)).addContainerGap(
                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        panelCluster.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jLabel1.setText("Cluster with");

        // Lists every Clusterers constant. Choosing one runs comboClustererActionPerformed, which
        // handles the dummy variants.
        comboClusterer.setModel(new javax.swing.DefaultComboBoxModel<Clusterers>(Clusterers.values()));
        comboClusterer.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                comboClustererActionPerformed(evt);
            }
        });

        jLabel2.setText("with joining thresholds");

        // Default joining threshold of 95, which buttonStart turns into 9500.
        textThresholds.setText("95");
        // Accepts space-separated numbers from 0 to 100 inclusive; 101 or abc fails and Swing
        // keeps focus in the field. Because it splits on single spaces, two spaces in a row give
        // an empty token that fails, and an empty field fails too. buttonStart splits on any
        // whitespace instead.
        textThresholds.setInputVerifier(new javax.swing.InputVerifier() {

            public boolean verify(javax.swing.JComponent c) {
                String[] s = ((javax.swing.JTextField) c).getText().split(" ");
                for (String n : s)
                    try {
                        double d = Double.parseDouble(n);
                        if (d < 0 || d > 100)
                            return false;
                    } catch (NumberFormatException ex) {
                        return false;
                    }
                return true;
            }
        });

        labelHelpClusterer
                .setToolTipText("<html>\n<h4>Clustering</h4>\nThere are currently three versions<br/>\nof UPGMA available:\n<ul>\n<li><emph>Average:</emph> Join two clusters<br/>\n                     if the average pairwise similarity of all<br/>\n                     sequences in the joined cluster is greater<br/> \n                     than the threshold</li>\n<li><emph>Minimal:</emph> Join two clusters<br/>\n                      if the minimal similarity in the joined<br/>\n                      cluster is greater than the threshold.</li>\n<li><emph>Maximal:</emph> Join two clusters<br/>\n                      if the maximal similarity in the joined<br/>\n                      cluster is greater than the threshold.</li>\n</ul>\nJAguc can efficiently cluster for multiple thresholds<br/>\nat once. Multiple thresholds can be entered separated<br/>\nby spaces, e.g.\n<dir>90 92.5 95</dir>\nThey will be rounded to two decimal places.\n</html>");
        labelHelpClusterer.setIconTextGap(0);
        labelHelpClusterer.setPreferredSize(new java.awt.Dimension(28, 28));

        javax.swing.GroupLayout panelClusterLayout = new javax.swing.GroupLayout(panelCluster);
        panelCluster.setLayout(panelClusterLayout);
        panelClusterLayout.setHorizontalGroup(panelClusterLayout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                panelClusterLayout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(comboClusterer, javax.swing.GroupLayout.PREFERRED_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jLabel2)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(
                                textThresholds, javax.swing.GroupLayout.DEFAULT_SIZE, 528, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(
                                labelHelpClusterer, javax.swing.GroupLayout.PREFERRED_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap()));
        panelClusterLayout.setVerticalGroup(panelClusterLayout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                panelClusterLayout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addGroup(
                                panelClusterLayout
                                        .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(
                                                panelClusterLayout
                                                        .createParallelGroup(
                                                                javax.swing.GroupLayout.Alignment.BASELINE)
                                                        .addComponent(jLabel1)
                                                        .addComponent(comboClusterer,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(
                                                                jLabel2).addComponent(textThresholds,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(
                                                labelHelpClusterer, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)).addContainerGap(
                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        // Run is the only entry point to an analysis; its handler validates the input and starts a
        // runner thread.
        buttonStart.setIcon(Icons.ICON_CLUSTERRUN);
        buttonStart.setText("Run");
        buttonStart.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonStartActionPerformed(evt);
            }
        });

        // The bar starts disabled and paints its string, which setProgressBar and the runners fill
        // with status text.
        progressBar.setEnabled(false);
        progressBar.setPreferredSize(new java.awt.Dimension(450, 23));
        progressBar.setString("");
        progressBar.setStringPainted(true);

        // An icon-only label fixed at 28x28 for the busy, finished and failed icons.
        labelStatus.setIconTextGap(0);
        labelStatus.setMaximumSize(new java.awt.Dimension(28, 28));
        labelStatus.setMinimumSize(new java.awt.Dimension(28, 28));
        labelStatus.setPreferredSize(new java.awt.Dimension(28, 28));

        javax.swing.GroupLayout panelButtonsLayout = new javax.swing.GroupLayout(panelButtons);
        panelButtons.setLayout(panelButtonsLayout);
        panelButtonsLayout.setHorizontalGroup(panelButtonsLayout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                panelButtonsLayout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addComponent(buttonStart)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(labelStatus, javax.swing.GroupLayout.PREFERRED_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18).addComponent(progressBar, javax.swing.GroupLayout.DEFAULT_SIZE, 667,
                                Short.MAX_VALUE).addContainerGap()));
        panelButtonsLayout.setVerticalGroup(panelButtonsLayout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                panelButtonsLayout.createSequentialGroup().addContainerGap().addGroup(
                        panelButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                                panelButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(buttonStart).addComponent(progressBar,
                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(labelStatus,
                                javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                                javax.swing.GroupLayout.PREFERRED_SIZE)).addContainerGap(
                        javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        panelBlast.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // BLAST classification is on by default. Distributed mode and background mode disable this
        // box.
        checkBlast.setSelected(true);
        checkBlast.setText("Classify found clusters with BLAST");

        javax.swing.GroupLayout panelBlastLayout = new javax.swing.GroupLayout(panelBlast);
        panelBlast.setLayout(panelBlastLayout);
        panelBlastLayout.setHorizontalGroup(panelBlastLayout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                panelBlastLayout.createSequentialGroup().addContainerGap().addComponent(checkBlast).addContainerGap(589,
                        Short.MAX_VALUE)));
        panelBlastLayout.setVerticalGroup(panelBlastLayout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                panelBlastLayout.createSequentialGroup().addContainerGap().addComponent(checkBlast).addContainerGap(
                        javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        panelMethodChoice.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jLabel3.setText("The alignments shall be calculated:");

        // Local and distributed share one button group, so selecting one clears the other. Local
        // is selected at start.
        buttonsMethodChoice.add(radioLocally);
        radioLocally.setSelected(true);
        radioLocally.setText("Locally");
        radioLocally.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                radioLocallyActionPerformed(evt);
            }
        });

        buttonsMethodChoice.add(radioDistributed);
        radioDistributed.setText("Distributed");
        radioDistributed.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                radioDistributedActionPerformed(evt);
            }
        });

        // Background and Urgent start disabled and are enabled only when distributed mode is
        // selected.
        checkBackground.setText("Run in background");
        checkBackground.setEnabled(false);
        checkBackground.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkBackgroundActionPerformed(evt);
            }
        });

        buttonCreateJobFile.setText("Create Job File");
        // Writes a job file without running it, independent of the Run button.
        buttonCreateJobFile.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonCreateJobFileActionPerformed(evt);
            }
        });

        labelHelpCreateJobFile
                .setToolTipText("<html> <h4>Job File</h4> JAguc can create a job file for later execution.<br/> By doing this, the execution of several mass<br/> aligning jobs can be comissioned at once using<br/> the shell version of JAguc.<br/><br/> Job files are stored by default in JAguc's temp folder.<br/><br/> Please note the file's default naming convention:<br/> \"MAJ_&lt;sample id&gt;_&lt;date&gt;_&lt;time&gt;@&lt;IP of computer&gt;\" </html>");
        labelHelpCreateJobFile.setIconTextGap(0);
        labelHelpCreateJobFile.setPreferredSize(new java.awt.Dimension(28, 28));

        checkUrgent.setText("Urgent");
        checkUrgent.setEnabled(false);

        // Mode row and Background/Urgent row on the left, with the job file button and its help
        // icon pushed to the right edge.
        javax.swing.GroupLayout panelMethodChoiceLayout = new javax.swing.GroupLayout(panelMethodChoice);
        panelMethodChoice.setLayout(panelMethodChoiceLayout);
        panelMethodChoiceLayout
                .setHorizontalGroup(panelMethodChoiceLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                panelMethodChoiceLayout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                panelMethodChoiceLayout
                                                        .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(
                                                                panelMethodChoiceLayout.createSequentialGroup()
                                                                        .addComponent(jLabel3)
                                                                        .addPreferredGap(
                                                                                javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                                        .addComponent(radioLocally).addGap(10, 10, 10)
                                                                        .addComponent(radioDistributed)).addGroup(
                                                                panelMethodChoiceLayout
                                                                        .createSequentialGroup()
                                                                        .addComponent(checkBackground)
                                                                        .addGap(18, 18, 18)
                                                                        .addComponent(checkUrgent)))
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 311,
                                                Short.MAX_VALUE).addComponent(buttonCreateJobFile)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(
                                                labelHelpCreateJobFile, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE).addContainerGap()));
        panelMethodChoiceLayout
                .setVerticalGroup(panelMethodChoiceLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                panelMethodChoiceLayout.createSequentialGroup().addGroup(
                                        panelMethodChoiceLayout.createParallelGroup(
                                                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                                                panelMethodChoiceLayout.createSequentialGroup()
                                                        .addContainerGap()
                                                        .addGroup(
                                                                panelMethodChoiceLayout.createParallelGroup(
                                                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                                                        .addComponent(jLabel3).addComponent(
                                                                                radioLocally).addComponent(
                                                                                radioDistributed))
                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                        .addGroup(
                                                                panelMethodChoiceLayout.createParallelGroup(
                                                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                                                        .addComponent(checkBackground).addComponent(
                                                                                checkUrgent))).addGroup(
                                                panelMethodChoiceLayout
                                                        .createSequentialGroup()
                                                        .addGap(19, 19, 19)
                                                        .addGroup(
                                                                panelMethodChoiceLayout
                                                                        .createParallelGroup(
                                                                                javax.swing.GroupLayout.Alignment.LEADING)
                                                                        .addComponent(buttonCreateJobFile)
                                                                        .addComponent(labelHelpCreateJobFile,
                                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                javax.swing.GroupLayout.PREFERRED_SIZE))))
                                .addContainerGap(11, Short.MAX_VALUE)));

        // Stacks the six sub-panels from top to bottom: score, method choice, file, clusterer,
        // BLAST and the run row. The score panel is fixed at 208 pixels high.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout
                .setHorizontalGroup(layout
                        .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                layout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(panelMethodChoice,
                                                                javax.swing.GroupLayout.Alignment.TRAILING,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(panelScore, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                788, Short.MAX_VALUE).addComponent(panelBlast,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(panelCluster,
                                                                javax.swing.GroupLayout.Alignment.TRAILING,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(panelWrite,
                                                                javax.swing.GroupLayout.Alignment.TRAILING,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(panelButtons,
                                                                javax.swing.GroupLayout.Alignment.TRAILING,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                        .addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                layout.createSequentialGroup().addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(panelScore, javax.swing.GroupLayout.PREFERRED_SIZE, 208,
                                javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(panelMethodChoice,
                                javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                                javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(panelWrite,
                                javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                                javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(panelCluster,
                                javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                                javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(panelBlast,
                                javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                                javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(panelButtons,
                                javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                                javax.swing.GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18)));
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Event callback for <code>buttonOpenTargetFile</code>. Opens a dialog that
     * lets the user choose a file name for the output file. If the file does
     * not have the extension .jsf, the file will be renamed to file.jsf.
     *
     * @param evt The Swing event
     */
    private void buttonOpenTargetFileActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_buttonOpenTargetFileActionPerformed
        // The dialog starts in the working directory, or at the current target's path once one has
        // been chosen.
        String path = System.getProperty("user.dir");
        path = simFileToWrite != null ? simFileToWrite.getPath() : path;

        JFileChooser chooser = new JFileChooser(path);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileHidingEnabled(true);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setFileFilter(new FileNameExtensionFilter("JAguc Similarity File (*.jsf)", "jsf"));
        // The path shown in the field is preselected, so approving without typing keeps the
        // current target.
        if (textTargetFile.getText().length() > 0)
            chooser.setSelectedFile(new File(textTargetFile.getText()));

        int choice = chooser.showSaveDialog(this);
        File sel = chooser.getSelectedFile();
        if (choice == JFileChooser.APPROVE_OPTION && sel != null) {
            // A name without .jsf gets it appended: run becomes run.jsf and run.txt becomes
            // run.txt.jsf. The existence check then runs on the final name.
            if (!sel.getName().endsWith(".jsf"))
                sel = new File(sel.getAbsolutePath() + ".jsf");
            // Overwriting needs an explicit Yes; No or closing the dialog keeps the earlier target
            // unchanged.
            if (sel.exists())
                if (JOptionPane.showConfirmDialog(this, "File " + sel.getName() + " exists. Overwrite?", "JAguc",
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
                    return;
            // simFileToWrite and the field are updated together. buttonStart checks simFileToWrite
            // after calling this method to tell whether the user approved.
            simFileToWrite = sel;
            textTargetFile.setText(simFileToWrite.getAbsolutePath());
        }
    }// GEN-LAST:event_buttonOpenTargetFileActionPerformed

    /**
     * Event callback for <code>comboScore</code>. Change the alignment score in
     * the display to the score the user selected from the preset.
     *
     * @param evt The Swing event
     */
    private void comboScoreActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_comboScoreActionPerformed
        if (comboScore.getSelectedIndex() == -1)
            return; // Nothing selected, e.g. while the items are being replaced
        assert comboScore.getSelectedItem() != null;
        // The values are copied later on the event thread. tableModel is set by then, because the
        // combo only gets items after a setSample call has created the model. Setting text does
        // not fire focus events, so this does not run scoreEdited through the penalty fields.
        final AlignmentScore sel = (AlignmentScore) comboScore.getSelectedItem();
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                textDelOpen.setText("" + sel.getDeletionStartCost());
                textDelExt.setText("" + sel.getDeletionCost());
                textInsOpen.setText("" + sel.getInsertionStartCost());
                textInsExt.setText("" + sel.getInsertionCost());
                tableModel.setScore(sel);
            }
        });

    }// GEN-LAST:event_comboScoreActionPerformed

    /**
     * Event callback for <code>buttonStart</code>.
     *
     * If a similarity file shall be written but none has been chosen yet, the
     * user is asked for one first. The selected score and the entered
     * thresholds are checked, and it is verified that the similarity file can
     * be written. Then either a distributed runner is started that hands the
     * job over to the cluster root process, or a local runner that aligns the
     * sequences (or reads the alignments from a loaded similarity file),
     * clusters them for every threshold, stores the results in the
     * {@link SampleRunDao} and optionally classifies the clusters with BLAST.
     *
     * @param evt The Swing event
     */
    private void buttonStartActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_buttonStartActionPerformed

        // If writing is checked but there is no target, for example after a sim file was loaded,
        // the chooser is shown as if the user had clicked it. Cancelling ends the run before
        // anything else happens.
        if (simFileToWrite == null && checkWriteFile.isSelected()) {
            buttonOpenTargetFileActionPerformed(evt); // Invoke as user clicked on the button
            if (simFileToWrite == null)
                return; // User did not select a file
        }

        logger.info("Starting Analysis for sample " + sample);

        // Only symmetric scores pass. The check comes before setWorking, so returning here needs
        // no reset.
        final AlignmentScore score = createScore();
        if (!score.isSymmetric()) {
            statusDisplay.reportError("Aligning is not yet implemented for asymmetric scores", null);
            return;
        }

        // Thresholds are split on any whitespace, scaled by 100 and rounded into shorts: "90 92.5
        // 95" becomes 9000, 9250 and 9500, and 101 becomes 10100 and is rejected. Leading
        // whitespace gives an empty first token that fails to parse. Every failure stops the run
        // before the busy state.
        final String[] strings = textThresholds.getText().split("\\s+");
        final short[] thresholds = new short[strings.length];
        try {
            for (int i = 0; i < strings.length; ++i) {
                thresholds[i] = (short) Math.round(100 * Double.parseDouble(strings[i]));
                if (thresholds[i] < 0 || thresholds[i] > 10000) {
                    throw new Exception("Threshold not between 0 and 100");
                }
            }
        } catch (Exception ex) {
            statusDisplay.reportError("Illegal thresholds entered.", ex);
            return;
        }

        // Ready for real work
        setWorking(true);
        // The bar is made visible, since the finished and aborted messages are shown on it.
        progressBar.setVisible(true);

        // The mode boxes are read here, before the thread starts. The local radio button is read
        // again inside localRunner to pick the aligner.
        final boolean local = radioLocally.isSelected();
        final boolean background = checkBackground.isSelected();
        final boolean urgent = checkUrgent.isSelected();

        // The job gets the sample's sequences with the filter kept separate, plus a target file
        // only when writing is checked.
        MassAligningJobImpl aligningJob = new MassAligningJobImpl(createMassAligningJobId(sample.getSampleId()),
                sample.getSequences(), score, sample.getChecksum(), filter, checkWriteFile.isSelected() ? simFileToWrite : null);

        // The writability probe runs only when new alignments will be written to a target. It
        // creates and fills the whole file, so a lack of disk space shows up here and the panel
        // goes back to idle.
        if (readSimFile == null && aligningJob.targetSimilarityFile() != null && !isSimFileWritable(aligningJob)) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    labelStatus.setIcon(Icons.ICON_OK);
                    progressBar.setString("Job execution aborted.");
                    progressBar.setEnabled(true);
                    logger.info("Job execution aborted.");
                }
            });
            statusDisplay
                    .reportError(
                            "It was detected that the similarity file cannot be written.\nPlease check whether you have enough disk space and\nwriting permission in the specified directory.",
                            null);
            setWorking(false);
            return;
        }

        // A separate process is used only when distributed and background are both chosen.
        // Distributed without background still uses localRunner, which then picks the remote
        // aligner because the local button is not selected.
        Thread runner = !local && background ? distributedRunner(score, aligningJob) : localRunner(thresholds, score,
                urgent, aligningJob);

        // The runner gets the highest thread priority before it starts. It reports back only
        // through the shared listener and event thread posts.
        runner.setPriority(Thread.MAX_PRIORITY);
        runner.start();
    }// GEN-LAST:event_buttonStartActionPerformed

    /**
     * Create a thread that aligns and clusters the sample and stores the
     * results.
     *
     * @param thresholds The joining thresholds to cluster for
     * @param score The alignment score to use
     * @param urgent Whether the aligning job is urgent
     * @param aligningJob The mass aligning job
     * @return A thread to run the job later
     */
    private Thread localRunner(final short[] thresholds, final AlignmentScore score, final boolean urgent,
            final MassAligningJob aligningJob) {
        return new Thread() {

            @Override
            public void run() {
                // Start time for the elapsed time shown in the final message.
                final long startTime = System.currentTimeMillis();

                MassAligner aligner = null;
                // Without a loaded file the chosen aligner runs the job and this thread blocks on
                // the future until all alignments exist. With a loaded file the stored alignments
                // are read back for the sample's sequences.
                if (readSimFile == null)
                    // Work on mass aligning
                    try {
                        Future<MassAligner> massAlignerFuture = radioLocally.isSelected() ? localMassAligner.executeJob(
                                aligningJob, urgent) : remoteMassAligner.executeJob(aligningJob, urgent);
                        aligner = massAlignerFuture.get();
                    } catch (InterruptedException ex) {
                        // An interrupt ends the thread at once, without the reset and error icon
                        // that the other failure paths use.
                        logger.warn("<buttonStartActionPerformed>\tInterrupted waiting for aligner", ex);
                        return; // Just abort processing
                    } catch (ExecutionException e) {
                        // The cause picks the message: BackendException for the sim file,
                        // ClusterRootException for distributed processing, and anything else is
                        // reported with the wrapping exception.
                        if (e.getCause() instanceof BackendException)
                            statusDisplay.reportError("Could not write similarity file.", e.getCause());
                        else if (e.getCause() instanceof ClusterRootException)
                            statusDisplay.reportError("Error processing job in cluster.", e.getCause());
                        else
                            statusDisplay.reportError("Error creating mass aligner", e);
                        setWorking(false);
                        reportAnalysisError();
                        return;
                    }
                else
                    // Load aligner for clustering from disk
                    try {
                        // The reading aligner is created here, so it gets the shared listener now,
                        // while the injected aligners were registered in their setters.
                        aligner = readSimFile.getReadingMassAligner(sample.getSequences());
                        aligner.addTaskListener(taskListener);
                    } catch (BackendException ex) {
                        statusDisplay.reportError("Reading similarity file failed.", ex);
                        setWorking(false);
                        reportAnalysisError();
                        return;
                    }

                // Work on clustering
                Clusterer clusterer = null;
                try {
                    // One clusterer serves all thresholds. It is built from the selected
                    // Clusterers value, the aligner, the temp folder setting and the fixed value
                    // 10000.
                    clusterer = ClustererFactory.createClusterer((Clusterers) comboClusterer.getSelectedItem(),
                            aligner, settings.getString(Key.TEMPFOLDER), (short) 10000);
                } catch (BackendException ex) {
                    statusDisplay.reportError("Error during clusterer creation", ex);
                    setWorking(false);
                    reportAnalysisError();
                    return;
                }

                // One run per threshold, each stamped with the current time and the selected
                // clusterer and clustered in the order the thresholds were entered.
                MutableSampleRun[] runs = new MutableSampleRun[thresholds.length];
                for (int i = 0; i < runs.length; ++i) {
                    runs[i] = new SampleRunImpl(sample, new DateTime(), (Clusterers) comboClusterer.getSelectedItem(),
                            new UPGMAParametersImpl(thresholds[i]), filter, score);
                    try {
                        // The listener is removed and added again on every pass, so registrations
                        // do not pile up across thresholds.
                        clusterer.removeTaskListener(taskListener);
                        clusterer.addTaskListener(taskListener);
                        clusterer.cluster(runs[i]);

                    } catch (BackendException ex) {
                        statusDisplay.reportError("Clustering failed.", ex);
                        setWorking(false);
                        reportAnalysisError();
                        return;
                    }
                }

                // Store clusters to DB
                setProgressBar("Saving clustering results to database...", 0, 0);
                // Clusters from all runs are collected, so BLAST classifies them in one lookup
                // after every run is stored.
                List<MutableBlastHitCluster> clusters = new ArrayList<MutableBlastHitCluster>();
                for (MutableSampleRun run : runs)
                    try {
                        // Runs are stored one at a time. A failure stops at that run, and runs
                        // stored before it stay in the database.
                        sampleRunDao.insertSampleRunIncludingClusters(run, run.getClusters());
                        clusters.addAll(run.getClusters());
                    } catch (Exception e) {
                        statusDisplay.reportError("Writing clustering results to database failed.", e);
                        setWorking(false);
                        reportAnalysisError();
                        return;
                    }

                // Call BLAST on clustering results if necessary
                if (checkBlast.isSelected()) {
                    try {
                        // The same remove-then-add step as for the clusterer, so progress from the
                        // lookup reaches the bar once.
                        blastLookup.removeTaskListener(taskListener);
                        blastLookup.addTaskListener(taskListener);
                        blastLookup.lookup(clusters);
                    } catch (BackendException ex) {
                        statusDisplay.reportError("BLAST search failed.", ex);
                        setWorking(false);
                        // After a BLAST failure the sample tree is still refreshed, because the
                        // runs are already in the database.
                        activeSelector.refreshSampleTree(true);
                        reportAnalysisError();
                        return;
                    }

                    // Add BLAST data to database
                    setProgressBar("Saving BLAST results to database...", 0, 0);
                    for (MutableSampleRun run : runs)
                        try {
                            // BLAST hits are stored per run. A failure is reported with the error
                            // icon, but the loop goes on and the analysis still ends as finished
                            // below.
                            sampleRunDao.storeNewBlastHitInformation(run);
                        } catch (Exception e) {
                            statusDisplay.reportError("Writing BLAST results to database failed.", e);
                            reportAnalysisError();
                        }
                }

                // Back to idle first, then the tree is refreshed and the run for the first
                // threshold is selected.
                setWorking(false);
                activeSelector.refreshSampleTree(false);
                activeSelector.selectSampleRun(runs[0]);

                // Report results to user
                SwingUtilities.invokeLater(new Runnable() {

                    // Posted after setWorking's own update, so the idle reset does not clear the
                    // finished icon.
                    public void run() {
                        labelStatus.setIcon(Icons.ICON_OK);
                        progressBar.setString("Analysis finished ("
                                + TextUtil.formatTimeSpan(System.currentTimeMillis() - startTime) + ")");
                        progressBar.setEnabled(true);
                        logger.info("Finished analysis!");
                    }
                });
            }
        };
    }

    /**
     * Create a thread that writes a job file and then starts a new process
     * that runs this job file on the cluster root, exiting this application
     * once the process has been started.
     *
     * @param score The alignment score to use
     * @param aligningJob The mass aligning job
     * @return A thread that can be started later on
     */
    private Thread distributedRunner(final AlignmentScore score, final MassAligningJob aligningJob) {
        return new Thread() {

            @Override
            public void run() {
                // first write serialized data to disc
                try {
                    // The job file is the temp folder setting joined directly with the job id and
                    // .jjf, so the folder value must end with a separator.
                    File jobFile = new File(settings.getString(Key.TEMPFOLDER) + aligningJob.jobId() + ".jjf");
                    if (!jobFile.exists())
                        jobFile.createNewFile();
                    SerializationUtils.serialize(aligningJob, new BufferedOutputStream(
                            new FileOutputStream(jobFile)));
                } catch (IOException e) {
                    // A write failure is logged, reported and turns the panel idle with the error
                    // icon; no process is started.
                    logger.warn("<distributedRunner>\tJob file for " + aligningJob.jobId() + "could not be written.", e);
                    statusDisplay.reportError("Job file could not be written.", e);
                    setWorking(false);
                    reportAnalysisError();
                    return;
                }
                // The path is built again outside the try block. The process is only started once
                // the job file has been written there.
                String jobFile = settings.getString(Key.TEMPFOLDER) + aligningJob.jobId() + ".jjf";

                // Start the cluster root process on the job file
                String[] args = new String[] { "java", "-classpath", System.getProperty("java.class.path"),
                        "de.valvaza.cs.agak.jaguc.cluster.root.Main", "-w", checkUrgent.isSelected() ? "u" : "nu",
                        jobFile };

                try {
                    Runtime.getRuntime().exec(args, null);
                    // Once the process has started, this application exits. The setWorking call
                    // and the status message below only run if exit returns.
                    System.exit(0);
                } catch (Exception e) {
                    // If the process cannot be started, this application keeps running and the
                    // panel shows the error icon.
                    statusDisplay.reportError("The cluster root process could not be started.", e);
                    setWorking(false);
                    reportAnalysisError();
                    return;
                }

                setWorking(false);
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        labelStatus.setIcon(Icons.ICON_OK);
                        progressBar.setString("Background analysis started");
                        progressBar.setEnabled(true);
                        logger.info("Background analysis started!");
                    }
                });
            }
        };
    }

    /**
     * Creates the mass aligning job identifier
     */
    private String createMassAligningJobId(int sampleId) {
        // Builds MAJ_ + sample id + _ + year-month-day + _ + hour-minute-second + @ + host
        // address, read from the local calendar at the time of the call.
        Calendar cal = Calendar.getInstance();
        StringBuilder jobName = new StringBuilder("MAJ_");
        jobName.append(sampleId);
        jobName.append('_');
        jobName.append(cal.get(Calendar.YEAR));
        jobName.append('-');
        // Calendar.MONTH counts from zero, so one is added to show the third month as 3. No field
        // is zero-padded, so 9:05:03 becomes "9-5-3". Two jobs for the same sample in the same
        // second get the same id.
        jobName.append(cal.get(Calendar.MONTH) + 1);
        jobName.append('-');
        jobName.append(cal.get(Calendar.DAY_OF_MONTH));
        jobName.append('_');
        jobName.append(cal.get(Calendar.HOUR_OF_DAY));
        jobName.append('-');
        jobName.append(cal.get(Calendar.MINUTE));
        jobName.append('-');
        jobName.append(cal.get(Calendar.SECOND));
        jobName.append('@');
        // If the host address cannot be found, the literal localhost is used, so the id is still
        // complete.
        try {
            jobName.append(NetworkUtils.getIpAddress());
        } catch (UnknownHostException e) {
            logger.warn("<setSampleWithFilter>\tCould not determine host IP", e);
            jobName.append("localhost");
        }
        return jobName.toString();
    }

    /**
     * Checks whether the similarity file is writable by creating it and
     * preparing it with dummy data.
     */
    public boolean isSimFileWritable(MassAligningJob job) {
        // Called only when the job has a target file; a null target would fail at the first call
        // below.
        File outputFile = job.targetSimilarityFile();

        // createNewFile returns false for an existing file without throwing, so an existing target
        // passes this step and is then overwritten by the preparation.
        try {
            outputFile.createNewFile();
        } catch (IOException e) {
            logger
                    .error(
                            "<isSimFileWritable>\tIt was detected that the similarity file cannot be written having no writing permission in the directory",
                            e);
            return false;
        }

        // Sequences are counted through the job's filter, so the header holds the same count the
        // aligner will produce.
        ListReader sequenceReader = new ListReader(job.sequences(), job.sequenceFilter());
        int numOfSeqs = 0;
        while (sequenceReader.nextSequence() != null)
            numOfSeqs++;
        try {
            // The file is filled completely with placeholder scores, so a lack of disk space
            // appears here as a ClusterRootException and not partway through aligning.
            prepareSimFile(outputFile, new SimilarityFileHeader(numOfSeqs, job.fnaFileChecksum(), job
                    .sequenceFilter(), MassAligners.CLUSTER_ALIGNER, job.alignmentScore(),
                    Preprocessors.HOPPS_LIST_GENERATOR), true);
            return true;
        } catch (ClusterRootException e) {
            logger
                    .error(
                            "<isSimFileWritable>\tIt was detected that the similarity file cannot be written (probably due to having insufficient disk space)",
                            e);
            return false;
        }
    }

    /**
     * Prepare the similarity file. This method does the following:
     * <ol>
     * <li>Write the header to the similarity file</li>
     * <li>Remember the position right after the header</li>
     * <li>If requested, fill the file with -1 for every pair of sequences,
     * converted to bytes via {@link Converter}, and truncate it there</li>
     * <li>Set the position of the random access channel to the end of the
     * header</li>
     * </ol>
     *
     * @param simFile The similarity file to prepare
     * @param header The header to write to the file
     * @param overwriteFile Whether to fill the file with dummy scores
     *
     * @throws ClusterRootException Whenever something goes wrong during the
     *         preparation of the file.
     */
    @SuppressWarnings("null")
    private void prepareSimFile(File simFile, SimilarityFileHeader header, boolean overwriteFile)
            throws ClusterRootException {
        // The logging call reads the path before the asserts below run.
        logger.info("<prepareSimFile>\tSimilarity file " + simFile.getAbsolutePath() + " is being prepared");
        assert simFile != null;
        assert header != null;

        String absoluteFilename = simFile.getAbsolutePath();
        // The loops below need this count to size the file.
        int numOfSeqs = header.numberOfSequences;

        // Opening a FileOutputStream without append mode empties the existing file. The file
        // therefore holds only the header and the dummy scores written below. Both are closed on
        // every path.
        try (RandomAccessFile raf = new RandomAccessFile(simFile, "rw");
                FileOutputStream fileOut = new FileOutputStream(simFile)) {
            // The file has two handles: the stream writes the header and the placeholders, and the
            // random access channel is only moved to the end of the header at the end.
            FileChannel channel = raf.getChannel();

            BufferedOutputStream outStream = new BufferedOutputStream(fileOut);
            FileChannel streamChannel = fileOut.getChannel();

            // The header is written with Java serialization. Flushing pushes it through the
            // buffered stream, so the stream channel's position then equals the length of the
            // header.
            ObjectOutputStream objectOut = new ObjectOutputStream(outStream);
            objectOut.writeObject(header);
            objectOut.flush();

            long afterHeader = streamChannel.position();
            // One -1 entry for each unordered pair of sequences: n sequences give n(n-1)/2
            // entries, so 4 sequences give 3+2+1 = 6. The entries go straight to the buffered
            // stream and bypass the object stream.
            if (overwriteFile) {
                byte[] minusOne = Converter.shortsToBytes((short) -1);
                for (int mainSeq = numOfSeqs - 1; mainSeq >= 0; mainSeq--)
                    for (int slaveSeq = 0; slaveSeq < mainSeq; slaveSeq++)
                        outStream.write(minusOne);
                streamChannel.truncate(streamChannel.position());
            }
            // Closing the object stream also closes the buffered stream and the file stream
            // beneath it, so the written bytes reach the file.
            objectOut.close();
            // Moves the random access channel to the first byte after the header, the position
            // saved before the placeholders were written.
            channel.position(afterHeader);

            logger.info("<prepareSimFile>\tPreparation of similarity file " + simFile.getAbsolutePath() + " is complete");

        } catch (FileNotFoundException e) {
            // The file could not be opened for writing; like any other I/O failure it is wrapped
            // in ClusterRootException with the absolute path.
            logger.error("<prepareSimFile>\tSimilarity file to be written could not be found.", e);
            throw new ClusterRootException("Could not find file " + absoluteFilename, e);
        } catch (IOException e) {
            logger.error("<prepareSimFile>\tCould not write to file " + absoluteFilename + ": " + e.toString(), e);
            throw new ClusterRootException("Could not write to file " + absoluteFilename + ": " + e.toString(), e);
        }
    }

    /**
     * Show a status icon and disable the progress bar when the analysis
     * failed.
     */
    private void reportAnalysisError() {
        // Callers call setWorking(false) first. Because both updates are posted in that order, the
        // error icon is set after the idle reset and is not cleared by it.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                labelStatus.setIcon(Icons.ICON_NOK);
                progressBar.setEnabled(false);
            }
        });
    }

    /**
     * Handle events on the <code>checkWriteFile</code> check box.
     *
     * @param evt The Swing event
     */
    private void checkWriteFileActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_checkWriteFileActionPerformed
        SwingUtilities.invokeLater(new Runnable() {

            // In distributed mode the box cannot be cleared: it is checked again before the path
            // field and chooser button follow its state.
            public void run() {
                if (radioDistributed.isSelected())
                    checkWriteFile.setSelected(true);
                textTargetFile.setEnabled(checkWriteFile.isSelected());
                buttonOpenTargetFile.setEnabled(checkWriteFile.isSelected());
            }
        });
    }// GEN-LAST:event_checkWriteFileActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private transient boolean lastSelectedWasDummy = false;

    private javax.swing.JButton buttonCreateJobFile;
    private javax.swing.JButton buttonOpenTargetFile;
    private javax.swing.JButton buttonStart;
    private javax.swing.ButtonGroup buttonsMethodChoice;
    private javax.swing.JCheckBox checkBackground;
    private javax.swing.JCheckBox checkBlast;
    private javax.swing.JCheckBox checkUrgent;
    private javax.swing.JCheckBox checkWriteFile;
    @SuppressWarnings("rawtypes")
    private javax.swing.JComboBox comboClusterer;
    @SuppressWarnings("rawtypes")
    private javax.swing.JComboBox comboScore;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel labelDelExt;
    private javax.swing.JLabel labelDelOpen;
    private javax.swing.JLabel labelEstFileSize;
    private javax.swing.JLabel labelHelpClusterer;
    private javax.swing.JLabel labelHelpCreateJobFile;
    private javax.swing.JLabel labelHelpFile;
    private javax.swing.JLabel labelInsExt;
    private javax.swing.JLabel labelInsOpen;
    private javax.swing.JLabel labelStatus;
    private javax.swing.JPanel panelBlast;
    private javax.swing.JPanel panelButtons;
    private javax.swing.JPanel panelCluster;
    private javax.swing.JPanel panelMethodChoice;
    private javax.swing.JPanel panelScore;
    private javax.swing.JPanel panelWrite;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JRadioButton radioDistributed;
    private javax.swing.JRadioButton radioLocally;
    private javax.swing.JTable tableScore;
    private javax.swing.JTextField textDelExt;
    private javax.swing.JTextField textDelOpen;
    private javax.swing.JTextField textInsExt;
    private javax.swing.JTextField textInsOpen;
    private javax.swing.JTextField textTargetFile;
    private javax.swing.JTextField textThresholds;
    // End of variables declaration//GEN-END:variables

    /**
     * Change the UI to reflect the selection of the selected clusterer.
     *
     * @param evt Swing UI action event
     */
    @SuppressWarnings("unchecked")
    private void comboClustererActionPerformed(java.awt.event.ActionEvent evt) {
        // Dummy clusterers use a fixed threshold, 0 for the join-all variant and 100 for the
        // others, and lock the score and file controls.
        Clusterers selected = (Clusterers) comboClusterer.getSelectedItem();
        if (Clusterers.DUMMY_CLUSTERERS.contains(selected)) {
            // The user's thresholds are saved only when switching into a dummy from an ordinary
            // clusterer, so moving between two dummies does not replace them with 0 or 100.
            if (!lastSelectedWasDummy)
                lastNonDummyThresholds = textThresholds.getText();
            textThresholds.setText(selected == Clusterers.DUMMY_CLUSTERER_JOIN_ALL ? "0" : "100");
            lastSelectedWasDummy = true;

            textThresholds.setEnabled(false);
            checkWriteFile.setEnabled(false);
            textTargetFile.setEnabled(false);
            labelEstFileSize.setEnabled(false);
            buttonOpenTargetFile.setEnabled(false);
            comboScore.setEnabled(false);
            textDelOpen.setEditable(false);
            textDelExt.setEditable(false);
            textInsOpen.setEditable(false);
            textInsExt.setEditable(false);
            tableModel.setEditable(false);
        }
        else {
            // Saved thresholds are restored only when leaving a dummy; between two ordinary
            // clusterers the field keeps its text.
            if (lastSelectedWasDummy) {
                textThresholds.setText(lastNonDummyThresholds);
            }

            textThresholds.setEnabled(true);
            checkWriteFile.setEnabled(true);
            textTargetFile.setEnabled(true);
            labelEstFileSize.setEnabled(true);
            buttonOpenTargetFile.setEnabled(true);
            comboScore.setEnabled(true);
            textDelOpen.setEditable(true);
            textDelExt.setEditable(true);
            textInsOpen.setEditable(true);
            textInsExt.setEditable(true);
            tableModel.setEditable(true);
        }
    }

    /**
     * Handle event of user selecting local clustering.
     * 
     * @param evt The Swing event
     */
    private void radioLocallyActionPerformed(java.awt.event.ActionEvent evt) {
        // Local mode clears and disables Background and Urgent, checks writing and turns the
        // clustering and BLAST controls back on. setSelected on the write box does not call
        // checkWriteFileActionPerformed, so the path controls are enabled here directly.
        if (radioLocally.isSelected()) {
            checkBackground.setSelected(false);
            checkBackground.setEnabled(false);
            checkUrgent.setSelected(false);
            checkUrgent.setEnabled(false);
            checkWriteFile.setSelected(true);
            textTargetFile.setEnabled(true);
            buttonOpenTargetFile.setEnabled(true);
            jLabel1.setEnabled(true);
            comboClusterer.setEnabled(true);
            jLabel2.setEnabled(true);
            textThresholds.setEnabled(true);
            labelHelpClusterer.setEnabled(true);
            checkBlast.setEnabled(true);
        }
    }

    /**
     * Handle event of user selecting distributed clustering.
     * 
     * @param evt The Swing event
     */
    private void radioDistributedActionPerformed(java.awt.event.ActionEvent evt) {
        // Distributed mode turns on Background and Urgent and disables clustering and BLAST. With
        // background set, distributedRunner passes neither thresholds nor a clusterer to the new
        // process.
        if (radioDistributed.isSelected()) {
            checkBackground.setEnabled(true);
            checkBackground.setSelected(true);
            checkUrgent.setSelected(true);
            checkUrgent.setEnabled(true);
            checkWriteFile.setSelected(true);
            textTargetFile.setEnabled(true);
            buttonOpenTargetFile.setEnabled(true);
            jLabel1.setEnabled(false);
            comboClusterer.setEnabled(false);
            jLabel2.setEnabled(false);
            textThresholds.setEnabled(false);
            labelHelpClusterer.setEnabled(false);
            checkBlast.setEnabled(false);
        }
    }

    /**
     * Handle event of user clicking the "Run in background" box.
     * It is possible to perform sample alignment and clustering in the background or doing it directly in the cluster root
     *
     * @param evt The Swing event
     */
    private void checkBackgroundActionPerformed(java.awt.event.ActionEvent evt) {
        // Both branches check the write box. With background on, the job goes to a separate
        // process, so the clustering options are greyed out. Without it, localRunner clusters with
        // them and can run BLAST.
        if (checkBackground.isSelected()) {
            checkWriteFile.setSelected(true);
            jLabel1.setEnabled(false);
            comboClusterer.setEnabled(false);
            jLabel2.setEnabled(false);
            textThresholds.setEnabled(false);
            labelHelpClusterer.setEnabled(false);
            checkBlast.setEnabled(false);
        }
        else {
            checkWriteFile.setSelected(true);
            jLabel1.setEnabled(true);
            comboClusterer.setEnabled(true);
            jLabel2.setEnabled(true);
            textThresholds.setEnabled(true);
            labelHelpClusterer.setEnabled(true);
            checkBlast.setEnabled(true);
        }
    }

    /**
     * Handle event of user clicking the "Create Job File" button.
     *
     * @param evt The Swing event
     */
    private void buttonCreateJobFileActionPerformed(java.awt.event.ActionEvent evt) {
        // The id is made before the dialog opens, so its time stamp is when the button was
        // pressed, not when the file is written.
        String jobId = createMassAligningJobId(sample.getSampleId());

        logger.info("<buttonCreateJobFileActionPerformed>\tAsking for job file name " + sample);

        // Job files are suggested in the temp folder from the settings, the same folder
        // distributedRunner writes to.
        String path = settings.getString(Key.TEMPFOLDER);

        JFileChooser chooser = new JFileChooser(path);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileHidingEnabled(true);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setFileFilter(new FileNameExtensionFilter("JAguc Job File (*.jjf)", "jjf"));
        // When the path field is not empty, the suggested name is the job id in the temp folder;
        // .jjf is added after approval.
        if (textTargetFile.getText().length() > 0)
            chooser.setSelectedFile(new File(settings.getString(Key.TEMPFOLDER) + jobId));

        int choice = chooser.showSaveDialog(this);
        File sel = chooser.getSelectedFile();

        if (choice == JFileChooser.APPROVE_OPTION && sel != null) {
            // The busy state starts only after approval, and each return below calls
            // setWorking(false) again.
            setWorking(true);
            // A name without .jjf gets it appended, as the Run path does with .jsf, before the
            // overwrite check.
            if (!sel.getName().endsWith(".jjf"))
                sel = new File(sel.getAbsolutePath() + ".jjf");
            if (sel.exists())
                if (JOptionPane.showConfirmDialog(this, "File " + sel.getName() + " exists. Overwrite?", "JAguc",
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                    setWorking(false);
                    return;
                }

            logger.info("<buttonCreateJobFileActionPerformed>\tWriting job file for sample " + sample);

            AlignmentScore score = createScore();
            if (!score.isSymmetric()) {
                statusDisplay.reportError("Aligning is not yet implemented for asymmetric scores", null);
                setWorking(false);
                return;
            }
            // The job always carries simFileToWrite, checked or not, and there is no writability
            // probe, unlike the Run button.
            MassAligningJobImpl aligningJob = new MassAligningJobImpl(jobId, sample.getSequences(), score,
                    sample.getChecksum(), filter, simFileToWrite);

            try {
                if (!sel.exists())
                    sel.createNewFile();
                // Commons Lang writes the serialized job through a buffered stream into the chosen
                // file.
                SerializationUtils.serialize(aligningJob, new BufferedOutputStream(new FileOutputStream(sel)));
            } catch (FileNotFoundException e) {
                logger.warn("<buttonCreateJobFileActionPerformed>\tJob file for " + aligningJob.jobId()
                        + "could not be written.", e);
                statusDisplay.reportError("Job file could not be written.", e);
            } catch (IOException e) {
                logger.warn("<buttonCreateJobFileActionPerformed>\tJob file for " + aligningJob.jobId()
                        + "could not be written.", e);
                statusDisplay.reportError("Job file could not be written.", e);
            }
        }
        // Reached after a cancelled dialog and after a write attempt, whether it succeeded or
        // failed; it always puts the panel back to idle.
        setWorking(false);
    }

}
