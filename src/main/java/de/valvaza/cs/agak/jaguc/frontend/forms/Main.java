/*
 * Builds and runs the main Swing window: a sample tree on the left, a swappable content panel
 * under a header on the right, a tool bar and a status bar. Tool bar actions read the tree
 * selection and open dialogs on the event dispatch thread. Database, BLAST and export work goes to
 * daemon worker threads, and results come back to Swing through invokeLater. The window is also
 * the callback target for the content panels, the sample chooser and the database layer, which
 * report selections, new samples and runs, progress, errors, connection changes and password
 * requests here. The shared state is the active sample and the connected flag, both volatile
 * because worker threads write them and the event dispatch thread reads them.
 */
package de.valvaza.cs.agak.jaguc.frontend.forms;

import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.evaluation.SequenceIdentificator;
import de.valvaza.cs.agak.jaguc.backend.listeners.IdentificationTestListener;
import de.valvaza.cs.agak.jaguc.backend.persistence.DatabaseStatusListener;
import de.valvaza.cs.agak.jaguc.backend.persistence.PasswordFromUserRequester;
import de.valvaza.cs.agak.jaguc.backend.persistence.SampleDao;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.DefaultSequenceFilter;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.SequenceFilter;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.SystematicsTreeToCSVExporter;
import de.valvaza.cs.agak.jaguc.backend.settings.SettingsManager;
import de.valvaza.cs.agak.jaguc.backend.simfiles.SimilarityFile;
import de.valvaza.cs.agak.jaguc.data.AlphabetImpl;
import de.valvaza.cs.agak.jaguc.data.BlastHit;
import de.valvaza.cs.agak.jaguc.data.MutableSample;
import de.valvaza.cs.agak.jaguc.data.Sample;
import de.valvaza.cs.agak.jaguc.data.SampleImpl;
import de.valvaza.cs.agak.jaguc.data.SampleRun;
import de.valvaza.cs.agak.jaguc.data.evalutation.SystematicsTreeBuilder;
import de.valvaza.cs.agak.jaguc.data.settings.SettingsImpl;
import de.valvaza.cs.agak.jaguc.frontend.ActiveSampleAndSampleRunSelector;
import de.valvaza.cs.agak.jaguc.frontend.Icons;
import de.valvaza.cs.agak.jaguc.frontend.SampleTree;
import de.valvaza.cs.agak.jaguc.frontend.SampleTreeCellRenderer;
import de.valvaza.cs.agak.jaguc.frontend.SampleTreeModel;
import de.valvaza.cs.agak.jaguc.frontend.SampleTreeSelectionModel;
import de.valvaza.cs.agak.jaguc.frontend.StatusDisplay;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.sql.DataSource;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The GUI's main window and start. The Spring context {@link #CONTEXT} creates it together with
 * everything it works with. The window shows the sample tree on the left, the current
 * {@link ContentPanel} with its icon and header on the right, a tool bar with the actions and a
 * status bar with the busy mark, the last message and the connection state.
 */
public class Main extends JFrame implements ActiveSampleAndSampleRunSelector, StatusDisplay,
        SampleChooserListener, DatabaseStatusListener, PasswordFromUserRequester {

    /**
     * Receives every error passed to reportError, plus a failure of the password dialog.
     */
    private static final Logger logger = Logger.getLogger(Main.class);

    /** The GUI's Spring context on the classpath; it names this window as bean "main". */
    private static final String CONTEXT = "de/valvaza/cs/agak/jaguc/frontend/guiContext.xml";

    /**
     * The symbols of the filter a new analysis run starts with: the IUPAC nucleotide codes with T.
     */
    private static final String DEFAULT_FILTER_ALPHABET = "ACGTRYKMSWBDHVN";

    private SampleDao sampleDao;
    private SampleTreeModel sampleTreeModel;
    private SampleInitPanel sampleInitPanel;
    private SampleRunInitPanel sampleRunInitPanel;
    private SequenceIdentificator blastLookup;
    private SystematicsTreeToCSVExporter csvExporter;
    private DataSource dataSource;

    /** The sample the content panel works on; refreshSampleTree(true) saves it. */
    private volatile MutableSample activeSample;
    /**
     * Written by setConnectionState on whatever thread the database layer calls from, and read by
     * reportError on the event dispatch thread; volatile makes the write visible there.
     */
    private volatile boolean connected = false;
    /**
     * The panel shown on the right; only showContent replaces it, and the header listener moves
     * along with it.
     */
    private ContentPanel content;

    /**
     * Starts with a placeholder model holding one empty root; setSampleTreeModel swaps in the real
     * model.
     */
    private final JTree tree = new JTree(new DefaultMutableTreeNode());
    private final JLabel header = new JLabel();
    /**
     * The fixed view of the right-hand scroll pane; showContent swaps the panel inside it, not the
     * scroll pane's view.
     */
    private final JPanel contentHolder = new WidthTrackingPanel();
    private final JLabel workingLabel = new JLabel();
    private final JLabel messageLabel = new JLabel(" ");
    private final JLabel connectionLabel = new JLabel("Not connected", Icons.ICON_DISC, JLabel.LEFT);
    /**
     * Copies a new header text from the current content panel into the header label; the cast
     * expects the property to carry a String.
     */
    private final PropertyChangeListener headerListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            header.setText((String) evt.getNewValue());
        }
    };

    /**
     * Builds the layout but loads no data: the tree stays empty until Spring calls
     * setSampleTreeModel, and the welcome panel stays until an action replaces it.
     */
    public Main() {
        super("JAguc");
        setIconImage(Icons.JAGUC_MAIN_ICON);
        // Closing the window ends the JVM, and the Spring shutdown hook registered in main then
        // closes the context.
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setSelectionModel(new SampleTreeSelectionModel());
        tree.setCellRenderer(new SampleTreeCellRenderer());
        tree.setDragEnabled(true);
        // A JTree shows its renderer's tool tips only after it is registered with the shared
        // ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(tree);

        header.setFont(header.getFont().deriveFont(Font.BOLD, 16f));
        header.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        final JPanel right = new JPanel(new BorderLayout());
        right.add(header, BorderLayout.NORTH);
        right.add(new JScrollPane(contentHolder), BorderLayout.CENTER);
        final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), right);
        // Places the divider 330 pixels from the left edge, which sets the tree's starting width.
        split.setDividerLocation(330);

        final JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        // Every action goes through addTo so its button shows text and icon; each perform runs on
        // the event dispatch thread because Swing fires actions there.
        addTo(toolBar, new ToolAction("Choose Samples", Icons.ICON_SAMPLES) {
            @Override
            void perform() {
                chooseSamples();
            }
        });
        addTo(toolBar, new ToolAction("New Sample", Icons.ICON_ADD) {
            @Override
            void perform() {
                newSample();
            }
        });
        addTo(toolBar, new ToolAction("Delete Sample", Icons.ICON_DELETE) {
            @Override
            void perform() {
                // selected returns null after a hint dialog when no sample is on the selected
                // path, so nothing is deleted; the delete starts only after a Yes.
                final Sample s = (Sample) selected(SampleTree.Type.SAMPLE);
                if (s != null && JOptionPane.showConfirmDialog(Main.this, "Delete sample " + s.getName()
                        + " with all its sequences and runs?", "JAguc", JOptionPane.YES_NO_OPTION)
                        == JOptionPane.YES_OPTION) {
                    deleteSample((MutableSample) s);
                }
            }
        });
        addTo(toolBar, new ToolAction("New Analysis Run", Icons.ICON_CLUSTERRUN) {
            @Override
            void perform() {
                // Null both when nothing is selected and when the sample has no sequences, so a
                // run can only be started for a sample with data.
                final Sample s = sampleWithSequences();
                if (s != null) {
                    // A fresh filter is built on every click from the fixed alphabet, with no
                    // other builder options set.
                    initNewSampleRunWithFilter(s, new DefaultSequenceFilter.Builder().withAlphabet(
                            new AlphabetImpl(DEFAULT_FILTER_ALPHABET)).build());
                }
            }
        });
        addTo(toolBar, new ToolAction("Run from Similarity File", Icons.ICON_OPEN) {
            @Override
            void perform() {
                newRunFromSimFile();
            }
        });
        addTo(toolBar, new ToolAction("Export CSV", Icons.ICON_SAVE) {
            @Override
            void perform() {
                exportSelectedRun();
            }
        });
        addTo(toolBar, new ToolAction("Test BLAST", Icons.ICON_BESTFIT) {
            @Override
            void perform() {
                testBlastSetup();
            }
        });

        final JPanel statusBar = new JPanel(new BorderLayout(8, 0));
        statusBar.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        // The fixed 100-pixel width keeps the message from shifting when the busy mark appears or
        // disappears.
        workingLabel.setPreferredSize(new Dimension(100, 20));
        statusBar.add(workingLabel, BorderLayout.WEST);
        statusBar.add(messageLabel, BorderLayout.CENTER);
        statusBar.add(connectionLabel, BorderLayout.EAST);

        getContentPane().add(toolBar, BorderLayout.NORTH);
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(statusBar, BorderLayout.SOUTH);

        // Goes through showContent like every other panel, so the header listener is attached to
        // it as well.
        final ContentPanel welcome = new ContentPanel(Icons.ICON_INFO, "Welcome");
        welcome.add(new JLabel("Choose samples to work on, or create a new sample."));
        showContent(welcome);
        final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Capped at 1260 by 980 pixels, or the screen size if smaller: on a 1366 by 768 screen the
        // window is 1260 by 768.
        setSize(Math.min(1260, screen.width), Math.min(980, screen.height));
        // A null reference centres the window on the screen.
        setLocationRelativeTo(null);
    }

    /**
     * Starts the GUI: creates the context, deploys the settings file given as the only argument
     * (if any; it is remembered for the next start), shows the window and connects.
     */
    public static void main(String[] args) {
        // More than one argument prints the usage and exits with status 1; with no argument the
        // settings step is skipped.
        if (args.length > 1) {
            System.err.println("Usage: java " + Main.class.getName() + " [settings file]");
            System.exit(1);
        }
        final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(CONTEXT);
        // Closes the context and its beans when the JVM exits, including an exit through
        // EXIT_ON_CLOSE.
        context.registerShutdownHook();
        final Main main = context.getBean("main", Main.class);
        if (args.length == 1) {
            // The settings are deployed before the window appears, so they are in place before
            // connect is called.
            try {
                context.getBean(SettingsManager.class).deploySettings(
                        SettingsImpl.loadSettingsFromFile(new File(args[0])));
            } catch (IOException ex) {
                // A bad file is only reported, and the program still starts; reportError queues
                // its dialog, which may appear before the window does.
                main.reportError("Could not read the settings file " + args[0], ex);
            }
        }
        // The window is shown on the event dispatch thread, and the connection attempt then runs
        // on a worker thread, so a slow database or a password dialog does not block painting.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                main.setVisible(true);
                main.inBackground(new Runnable() {
                    @Override
                    public void run() {
                        main.connect();
                    }
                });
            }
        });
    }

    @Required
    public void setSampleDao(SampleDao sampleDao) {
        this.sampleDao = sampleDao;
    }

    @Required
    public void setSampleTreeModel(SampleTreeModel sampleTreeModel) {
        this.sampleTreeModel = sampleTreeModel;
        // Replaces the placeholder model, so from now on the tree displays whatever this model
        // holds.
        tree.setModel(sampleTreeModel);
    }

    @Required
    public void setSampleInitPanel(SampleInitPanel sampleInitPanel) {
        this.sampleInitPanel = sampleInitPanel;
    }

    @Required
    public void setSampleRunInitPanel(SampleRunInitPanel sampleRunInitPanel) {
        this.sampleRunInitPanel = sampleRunInitPanel;
    }

    @Required
    public void setBlastLookup(SequenceIdentificator blastLookup) {
        this.blastLookup = blastLookup;
    }

    @Required
    public void setCsvExporter(SystematicsTreeToCSVExporter csvExporter) {
        this.csvExporter = csvExporter;
    }

    @Required
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Opens the database connection (the data source creates the tables), so the status bar
     * shows the connection state from the start.
     */
    private void connect() {
        try {
            // Only the attempt matters here; SQL and runtime failures both end in reportError
            // rather than escaping the worker thread.
            dataSource.getConnection();
        } catch (SQLException | RuntimeException ex) {
            reportError("Could not connect to the database", ex);
        }
    }

    // ---------------------------------------------------------------- actions

    /** A tool bar action; what it does runs on the event dispatch thread. */
    private abstract class ToolAction extends AbstractAction {
        ToolAction(String name, Icon icon) {
            super(name, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            perform();
        }

        abstract void perform();
    }

    /** Adds a button for the action that shows its name beside its icon. */
    private static void addTo(JToolBar toolBar, ToolAction action) {
        // JToolBar.add returns the created button, which hides the action's name by default;
        // turning that off shows the text next to the icon.
        toolBar.add(action).setHideActionText(false);
    }

    /**
     * The dialog gets this window as its status display and as its only listener, so the user's
     * choice comes back through onUserChoseSamples.
     */
    private void chooseSamples() {
        try {
            final SampleChooserDialog dialog = new SampleChooserDialog(this);
            dialog.setStatusDisplay(this);
            dialog.setSampleDao(sampleDao);
            final List<SampleChooserListener> listeners = new ArrayList<SampleChooserListener>();
            listeners.add(this);
            dialog.setListeners(listeners);
            // The samples now in the tree go in as a new set, so the dialog works on its own
            // collection rather than on the model's list.
            dialog.askUserForSamples(new HashSet<Sample>(sampleTreeModel.getShownSamples()));
        } catch (BackendException ex) {
            reportError("Could not open the sample chooser", ex);
        }
    }

    /** Asks for name and description of a new sample, then initialises it. */
    private void newSample() {
        final JTextField name = new JTextField(25);
        final JTextField description = new JTextField(25);
        final int choice = JOptionPane.showConfirmDialog(this, new Object[] { "Name:", name,
                "Description:", description }, "JAguc - New Sample", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        if (choice != JOptionPane.OK_OPTION) {
            return;
        }
        // A blank or whitespace-only name is refused with a null cause, so the error dialog shows
        // only this sentence.
        if (name.getText().trim().isEmpty()) {
            reportError("A sample needs a name.", null);
            return;
        }
        final SampleImpl sample = new SampleImpl();
        sample.setName(name.getText().trim());
        sample.setDescription(description.getText().trim());
        // The creation time is taken here, before initNewSample inserts the sample on a worker
        // thread.
        sample.setCreated(new DateTime());
        initNewSample(sample);
    }

    private void newRunFromSimFile() {
        // Stops when no sample is selected or the sample has no sequences, before any file dialog
        // opens.
        final Sample sample = sampleWithSequences();
        if (sample == null) {
            return;
        }
        // The chooser starts in the directory the JVM was launched from.
        final JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
        chooser.setFileFilter(new FileNameExtensionFilter("JAguc Similarity File (*.jsf)", "jsf"));
        // Cancel, or an approve with no file selected, ends here.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
            return;
        }
        try {
            final SimilarityFile simFile = new SimilarityFile(chooser.getSelectedFile());
            // the similarities are only meaningful for the sequences they were computed from
            if (!simFile.getHeader().fnaFileChecksum.equals(sample.getChecksum())) {
                reportError("The similarity file was computed for another sequence file than the one of sample "
                        + sample.getName() + ".", null);
                return;
            }
            initNewSampleRunFromSimFile(sample, simFile);
        } catch (BackendException ex) {
            reportError("Could not read the similarity file", ex);
        }
    }

    /** Writes the systematics tree of the selected run (best-fit BLAST hits) to a CSV file. */
    private void exportSelectedRun() {
        // Because selected walks the whole path, the run is found when the run or any node below
        // it is selected; with no run on the path the method ends after a hint.
        final SampleRun run = (SampleRun) selected(SampleTree.Type.SAMPLE_RUN);
        if (run == null) {
            return;
        }
        final JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
        chooser.setFileFilter(new FileNameExtensionFilter("CSV File (*.csv)", "csv"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
            return;
        }
        // Adds the extension when it is missing: a chosen name results becomes results.csv, while
        // report.csv is kept as it is.
        final File file = chooser.getSelectedFile().getName().endsWith(".csv") ? chooser.getSelectedFile()
                : new File(chooser.getSelectedFile().getAbsolutePath() + ".csv");
        // The tree is built and the file written on a worker thread; setWorking in finally clears
        // the busy mark on success and on failure.
        inBackground(new Runnable() {
            @Override
            public void run() {
                setWorking(true);
                try {
                    // the exporter writes the visible rows only, so everything is expanded
                    final JTree systematics = new JTree(SystematicsTreeBuilder.buildTree(run, BlastHit.Type.BEST_FIT));
                    // getRowCount is read again on every pass, and expanding a row inserts its
                    // children as new rows after it, so the loop reaches and expands every level.
                    for (int i = 0; i < systematics.getRowCount(); i++) {
                        systematics.expandRow(i);
                    }
                    csvExporter.export(run, systematics, file);
                    // showMessage puts this on the status bar with the OK icon, queued on the
                    // event dispatch thread.
                    showMessage("Exported to " + file.getAbsolutePath());
                } catch (BackendException ex) {
                    reportError("CSV export failed", ex);
                } finally {
                    setWorking(false);
                }
            }
        });
    }

    private void testBlastSetup() {
        inBackground(new Runnable() {
            @Override
            public void run() {
                setWorking(true);
                // Both outcomes reach Swing only through invokeLater: showMessage and the dialog
                // below are queued on the event dispatch thread, and a failure goes through
                // reportError with a null cause.
                blastLookup.testSetup(new IdentificationTestListener() {
                    @Override
                    public void reportBlastOk() {
                        showMessage("The BLAST setup works.");
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(Main.this, "The BLAST setup works.", "JAguc",
                                        JOptionPane.INFORMATION_MESSAGE);
                            }
                        });
                    }

                    @Override
                    public void reportBlastFail(String message) {
                        reportError("BLAST setup test failed: " + message, null);
                    }
                });
                // Clears the busy mark once testSetup returns; the outcome messages are queued
                // separately from it.
                setWorking(false);
            }
        });
    }

    /**
     * @return the sample selected in the tree (or owning the selected node), if it has sequences;
     *         otherwise null, after telling the user (and offering to import into the sample)
     */
    private Sample sampleWithSequences() {
        // Also yields the sample when a run under it is selected, since selected looks along the
        // whole path.
        final Sample sample = (Sample) selected(SampleTree.Type.SAMPLE);
        if (sample != null && sample.getSequences().isEmpty()) {
            if (JOptionPane.showConfirmDialog(this, "Sample " + sample.getName()
                    + " has no sequences yet. Import a FASTA file into it now?", "JAguc",
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                // Makes the sample the active one, so a later refreshSampleTree(true) saves it
                // after the import.
                activeSample = (MutableSample) sample;
                sampleInitPanel.setSample(activeSample);
                showContent(sampleInitPanel);
            }
            // Returns null even after a Yes, because the sample still has no sequences; the
            // calling action stops and the user imports first.
            return null;
        }
        return sample;
    }

    /**
     * @return the content of the node of the given kind on the selected path, or null, after
     *         telling the user to select one
     */
    private Object selected(SampleTree.Type type) {
        // Only the first selected path is read.
        final TreePath path = tree.getSelectionPath();
        if (path != null) {
            // Checks the path from the root down and returns the first node of the requested kind,
            // so a SAMPLE request with a run selected finds the run's sample; every node on the
            // path is cast to SampleTree.
            for (final Object node : path.getPath()) {
                if (((SampleTree) node).getType() == type) {
                    return ((SampleTree) node).getContent();
                }
            }
        }
        // Any kind other than SAMPLE gets the sample-run wording.
        JOptionPane.showMessageDialog(this, type == SampleTree.Type.SAMPLE ? "Please select a sample first."
                : "Please select a sample run first.", "JAguc", JOptionPane.INFORMATION_MESSAGE);
        return null;
    }

    // ---------------------------------------------------------------- view

    private void showContent(final ContentPanel panel) {
        // Null only on the first call, from the constructor.
        if (content != null) {
            // Detaching the listener stops a panel that is no longer shown from rewriting the
            // header.
            content.removePropertyChangeListener(ContentPanel.HEADER_PROPERTY, headerListener);
        }
        content = panel;
        panel.addPropertyChangeListener(ContentPanel.HEADER_PROPERTY, headerListener);
        // The icon and text are read once here; later text changes arrive through headerListener,
        // but icon changes do not.
        header.setIcon(panel.getIcon());
        header.setText(panel.getHeader());
        contentHolder.removeAll();
        // at the top with its preferred height, so a short panel does not stretch its gaps
        contentHolder.add(panel, BorderLayout.NORTH);
        // The component hierarchy has changed, possibly while the frame is visible, so layout and
        // painting must be redone.
        contentHolder.revalidate();
        contentHolder.repaint();
    }

    /**
     * Can be called from worker threads because the label update is queued on the event dispatch
     * thread; a later setWorking(true) or reportError overwrites it.
     */
    private void showMessage(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                messageLabel.setIcon(Icons.ICON_OK);
                messageLabel.setText(message);
            }
        });
    }

    /** Runs the task on a new thread, so the event dispatch thread stays free. */
    private void inBackground(Runnable task) {
        // Each task gets its own new thread, so tasks run side by side with no queue and no limit.
        final Thread thread = new Thread(task, "JAguc worker");
        // A daemon thread does not keep the JVM alive after the last non-daemon thread ends.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Holds the content panel in a scroll pane: as wide as the visible area (the panels' layouts
     * shrink), scrolling vertically only.
     */
    private static class WidthTrackingPanel extends JPanel implements Scrollable {
        WidthTrackingPanel() {
            super(new BorderLayout());
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            // The viewport asks for the panel's preferred size.
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // One click on a scroll arrow moves 16 pixels in either direction.
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page step moves one full visible height vertically or one full visible width
            // horizontally: with 600 pixels visible, one page down scrolls 600.
            return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // True makes the viewport size the panel to its own width, so no horizontal scroll bar
            // appears and panels lay out at the visible width.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // False keeps the panel's preferred height, so a taller panel scrolls vertically
            // instead of being squeezed.
            return false;
        }
    }

    // ---------------------------------------------------------------- ActiveSampleAndSampleRunSelector

    /** Selects the sample in the tree, adding it to the shown samples first if need be. */
    @Override
    public void selectSample(final Sample s) {
        // isShown compares by sample id, so a sample already in the tree is not added a second
        // time.
        if (!isShown(s)) {
            final List<Sample> samples = new ArrayList<Sample>(sampleTreeModel.getShownSamples());
            samples.add(s);
            // The new list is the shown samples with this one appended at the end.
            sampleTreeModel.setData(samples);
        }
        // after the tree events already queued, so the path leads to the refreshed nodes
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // select does nothing when no path comes back.
                select(sampleTreeModel.getPathToSample(s));
            }
        });
    }

    /** Inserts the new sample, shows it in the tree and opens the import panel for it. */
    @Override
    public void initNewSample(final MutableSample s) {
        // newSample calls this on the event dispatch thread, so the insert is moved to a worker
        // thread.
        inBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only RuntimeException is caught; on that failure the sample is neither made
                    // active nor shown.
                    sampleDao.insertSample(s);
                } catch (RuntimeException ex) {
                    reportError("Could not create sample " + s.getName(), ex);
                    return;
                }
                // Set before the panel switch is queued, so the import panel and a later save both
                // see this sample.
                activeSample = s;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        sampleInitPanel.setSample(s);
                        showContent(sampleInitPanel);
                    }
                });
                // Runs on the worker thread, so any setData call in selectSample happens there,
                // while the selection itself is queued behind the panel switch.
                selectSample(s);
            }
        });
    }

    /** Deletes the sample with everything hanging on it and drops it from the tree. */
    @Override
    public void deleteSample(final MutableSample s) {
        inBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The delete uses only the id; the sample object is used for messages and for
                    // the id comparisons below.
                    sampleDao.deleteSample(s.getSampleId());
                } catch (RuntimeException ex) {
                    reportError("Could not delete sample " + s.getName(), ex);
                    return;
                }
                final List<Sample> rest = new ArrayList<Sample>();
                // Keeps every shown sample whose id differs from the deleted one.
                for (final Sample shown : sampleTreeModel.getShownSamples()) {
                    if (shown.getSampleId() != s.getSampleId()) {
                        rest.add(shown);
                    }
                }
                sampleTreeModel.setData(rest);
                // setData keeps the old tree for an empty list
                if (rest.isEmpty()) {
                    sampleTreeModel.refreshData();
                }
                // The active sample is cleared only when it is the deleted one, so a later
                // refreshSampleTree(true) cannot save it again.
                if (activeSample != null && activeSample.getSampleId() == s.getSampleId()) {
                    activeSample = null;
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // The panel is replaced only when it is one of the two init panels;
                            // any other panel stays.
                            if (content == sampleInitPanel || content == sampleRunInitPanel) {
                                showContent(new ContentPanel(Icons.ICON_INFO, "Sample " + s.getName() + " deleted"));
                            }
                        }
                    });
                }
                showMessage("Sample " + s.getName() + " deleted.");
            }
        });
    }

    @Override
    public void selectSampleRun(final SampleRun s) {
        // Queued so the path is looked up after the tree events already waiting on the event
        // dispatch thread, as in selectSample.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                select(sampleTreeModel.getPathToSampleRun(s));
            }
        });
    }

    @Override
    public void initNewSampleRunFromSimFile(Sample s, SimilarityFile simFile) {
        try {
            // The panel checks the file first; if it refuses the file, neither the active sample
            // nor the shown panel changes.
            sampleRunInitPanel.setSampleWithSimFile(s, simFile);
        } catch (BackendException ex) {
            reportError("The similarity file cannot be used", ex);
            return;
        }
        // Casts the sample, so any Sample passed here must also be a MutableSample or a
        // ClassCastException follows.
        activeSample = (MutableSample) s;
        showContent(sampleRunInitPanel);
    }

    @Override
    public void initNewSampleRunWithFilter(Sample f, SequenceFilter filters) {
        // Unlike the similarity-file path, nothing here can fail before the panel is shown.
        activeSample = (MutableSample) f;
        sampleRunInitPanel.setSampleWithFilter(f, filters);
        showContent(sampleRunInitPanel);
    }

    /**
     * Reloads the shown samples from the database; with saveSample, the sample the content panel
     * works on is written first (its checksum after an import, for example). Called on the event
     * dispatch thread, the work moves to a background thread; otherwise it is done before this
     * returns, so a selection afterwards finds the new nodes.
     */
    @Override
    public void refreshSampleTree(final boolean saveSample) {
        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                // Read once, so the null check and the save use the same sample even if another
                // thread changes activeSample in between.
                final MutableSample sample = activeSample;
                if (saveSample && sample != null) {
                    try {
                        sampleDao.editSample(sample);
                    } catch (RuntimeException ex) {
                        // A failed save is reported, and the reload still runs.
                        reportError("Could not save sample " + sample.getName(), ex);
                    }
                }
                sampleTreeModel.refreshData();
            }
        };
        // Called from a worker thread, the reload finishes on that thread before the call returns;
        // called from the event dispatch thread, the method returns at once.
        if (SwingUtilities.isEventDispatchThread()) {
            inBackground(refresh);
        } else {
            refresh.run();
        }
    }

    private boolean isShown(Sample s) {
        for (final Sample shown : sampleTreeModel.getShownSamples()) {
            // Matches by id rather than object identity, so a reloaded copy of the same sample
            // counts as shown.
            if (shown.getSampleId() == s.getSampleId()) {
                return true;
            }
        }
        return false;
    }

    private void select(TreePath path) {
        if (path != null) {
            // Expanding first shows the children of the selected node, and scrolling brings the
            // node into view.
            tree.expandPath(path);
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
        }
    }

    // ---------------------------------------------------------------- SampleChooserListener

    /** Shows the chosen samples; an empty choice (Cancel) leaves the tree as it is. */
    @Override
    public void onUserChoseSamples(final List<MutableSample> samples) {
        // Nothing is loaded when the list is empty.
        if (samples.isEmpty()) {
            return;
        }
        inBackground(new Runnable() {
            @Override
            public void run() {
                // Runs on a worker thread, like the other setData calls.
                sampleTreeModel.setData(samples);
            }
        });
    }

    // ---------------------------------------------------------------- StatusDisplay

    @Override
    public void setWorking(final boolean working) {
        // Can be called from any thread; only the queued runnable touches Swing, and successive
        // calls keep their order on the event queue.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (working) {
                    // a message of earlier work is outdated now
                    messageLabel.setIcon(null);
                    messageLabel.setText(" ");
                }
                workingLabel.setIcon(working ? Icons.ICON_PROC : null);
                workingLabel.setText(working ? "Working..." : "");
                // The wait cursor covers the whole frame until setWorking(false) has been
                // processed.
                setCursor(working ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
            }
        });
    }

    /** Logs the error, shows it in the status bar and tells the user in a dialog. */
    @Override
    public void reportError(final String message, final Throwable cause) {
        // Logged with its stack trace; with a null cause only the message is logged.
        logger.error(message, cause);
        final StringBuilder text = new StringBuilder(message);
        // the user sees the messages of the whole chain of causes
        for (Throwable t = cause; t != null && text.length() < 2000; t = t.getCause()) {
            // A message already in the text is skipped, so a cause that repeats its wrapper's
            // message appears once; the loop stops at 2000 characters, though the last appended
            // message can push the text past that.
            if (t.getMessage() != null && text.indexOf(t.getMessage()) < 0) {
                text.append('\n').append(t.getMessage());
            }
        }
        // The text is complete before the runnable is queued and is only read afterwards, so the
        // event dispatch thread sees the finished text.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                messageLabel.setIcon(Icons.ICON_NOK);
                // The status bar gets only the short message; the causes appear in the dialog.
                messageLabel.setText(message);
                // An error while not connected also resets the connection label to its
                // disconnected look, replacing a Connecting... set earlier.
                if (!connected) {
                    connectionLabel.setText("Not connected");
                    connectionLabel.setIcon(Icons.ICON_DISC);
                }
                JOptionPane.showMessageDialog(Main.this, text.toString(), "JAguc - Error", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    // ---------------------------------------------------------------- DatabaseStatusListener

    @Override
    public void onStartConnectionAttempt() {
        setConnectionState(false, "Connecting...");
    }

    @Override
    public void onConnectionEstablished() {
        setConnectionState(true, "Connected");
        showMessage("Connected to the database.");
    }

    @Override
    public void onConnectionClosed() {
        setConnectionState(false, "Not connected");
    }

    private void setConnectionState(final boolean connected, final String text) {
        // The flag is set at once on the calling thread, so a reportError right afterwards already
        // sees it; the label follows on the event dispatch thread.
        this.connected = connected;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                connectionLabel.setIcon(connected ? Icons.ICON_CON : Icons.ICON_DISC);
                connectionLabel.setText(text);
            }
        });
    }

    // ---------------------------------------------------------------- PasswordFromUserRequester

    /**
     * Asks the user for the database password in a dialog; null if the user cancels.
     */
    @Override
    public String requestPassword() {
        // The one-element array lets the anonymous runnable hand the typed password back to this
        // method.
        final String[] password = new String[1];
        final Runnable ask = new Runnable() {
            @Override
            public void run() {
                final JPasswordField field = new JPasswordField(20);
                // The window is used as the parent only once it is showing; before that the dialog
                // has no parent and is centred on the screen.
                if (JOptionPane.showConfirmDialog(isShowing() ? Main.this : null, new Object[] {
                        "Password for the database:", field }, "JAguc - Database Password",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
                    // Stays null when the user cancels or closes the dialog.
                    password[0] = new String(field.getPassword());
                }
            }
        };
        // Runs directly on the event dispatch thread, because invokeAndWait throws an Error when
        // called from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            ask.run();
        } else {
            try {
                // Blocks the calling thread until the user has answered.
                SwingUtilities.invokeAndWait(ask);
            } catch (InterruptedException ex) {
                // The interrupt flag is restored and null is returned, as for a cancel.
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException ex) {
                // A failure inside the dialog is only logged, and the method then returns null.
                logger.error("<requestPassword>\tCould not ask for the password", ex);
            }
        }
        return password[0];
    }
}
