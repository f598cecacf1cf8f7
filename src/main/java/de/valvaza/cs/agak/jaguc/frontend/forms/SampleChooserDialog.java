/*
 * Shows a modal list of the samples loaded from the sample DAO, preselects the ones passed in, and
 * tells the registered listeners what the user chose. askUserForSamples fills the list, centers
 * the dialog on its owner and shows it. Apply, Enter, or a double click on the selected cell
 * publishes the selected samples. Cancel, Escape, closing the window or a load failure publishes
 * an empty list. The DAO, status display and listeners come through required setters and must be
 * set before askUserForSamples is called.
 */
package de.valvaza.cs.agak.jaguc.frontend.forms;

import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.persistence.SampleDao;
import de.valvaza.cs.agak.jaguc.data.MutableSample;
import de.valvaza.cs.agak.jaguc.data.Sample;
import de.valvaza.cs.agak.jaguc.data.stringize.ToStringMode;
import de.valvaza.cs.agak.jaguc.frontend.StatusDisplay;
import de.valvaza.cs.agak.jaguc.frontend.TextUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.springframework.beans.factory.annotation.Required;

class SampleChooserDialog extends javax.swing.JDialog {

    private StatusDisplay statusDisplay;
    private SampleDao sampleDao;
    /**
     * Held as a copy-on-write copy, so publishing iterates this dialog's own snapshot rather than
     * the list that was passed to the setter.
     */
    private List<SampleChooserListener> listeners;
    /**
     * Kept only to center the dialog over it each time the dialog is shown.
     */
    private final Frame owner;

    private JButton buttonApply;
    private JButton buttonCancel;
    private JScrollPane jScrollPane1;
    private JList listSamples;
    private JPanel panelButtons;

    @Required
    public void setStatusDisplay(StatusDisplay statusDisplay) {
        this.statusDisplay = statusDisplay;
    }

    @Required
    public void setSampleDao(SampleDao sampleDao) {
        this.sampleDao = sampleDao;
    }

    @Required
    public void setListeners(List<SampleChooserListener> listeners) {
        this.listeners = new CopyOnWriteArrayList<SampleChooserListener>(listeners);
    }

    /**
     * The dialog is modal, so this call returns only once the dialog has been hidden by apply,
     * cancel or a close. A null init fails at init.size().
     */
    public void askUserForSamples(Set<? extends Sample> init) {
        final MutableSample[] samples;

        try {
            // Any exception while loading is caught below, including one from storing an element
            // that is not a MutableSample.
            samples = sampleDao.getSamples().toArray(new MutableSample[0]);
        } catch (Exception ex) {
            // On failure, listeners get the same empty list as on cancel, the error goes to the
            // status display, and the dialog is never shown.
            buttonCancelActionPerformed(new ActionEvent(this, 0, ""));
            statusDisplay.reportError("Error retrieving sample list", ex);
            return;
        }

        listSamples.setListData(samples);

        // The array is sized by init and cut to the matches, as init may hold samples no longer
        // listed. Matching relies on the equality that init.contains uses against the loaded samples.
        int[] selected = new int[init.size()];
        // The variable i counts matches and is the next free slot. For example, with 5 samples and
        // an init of 3 where only indices 1 and 4 match, selected ends as [1,4,0] with i=2, and
        // the copy passes [1,4].
        int i = 0;
        for (int j = 0; j < samples.length; j++) {
            if (init.contains(samples[j])) {
                selected[i++] = j;
            }
        }
        listSamples.setSelectedIndices(Arrays.copyOf(selected, i));

        // Centers on the owner: an owner at x=100 with width 800 and a dialog width of 300 gives x
        // = 100+400-150 = 350. The owner must be showing, because getLocationOnScreen requires it.
        this.setLocation((int) Math.round(this.owner.getLocationOnScreen().getX()) + this.owner.getWidth() / 2 - this.getWidth() / 2,
                         (int) Math.round(this.owner.getLocationOnScreen().getY()) + this.owner.getHeight() / 2 - this.getHeight() / 2);
        this.setVisible(true);
    }

    /**
     * Builds the modal dialog and routes the window close button, Escape and Enter into the same
     * cancel and apply paths as the buttons.
     */
    SampleChooserDialog(Frame owner) throws BackendException {
        super(owner, true);
        this.owner = owner;
        initComponents();
        this.setTitle("JAguc - Choose Samples");
        addWindowListener(new WindowListener() {

            @Override
            public void windowOpened(WindowEvent e) {
            }

            @Override
            public void windowClosing(WindowEvent e) {
                // A close from the window frame counts as cancel, so listeners get an empty list.
                // DISPOSE_ON_CLOSE, set in initComponents, then disposes the dialog.
                publishChosenSamples(false);
            }

            @Override
            public void windowClosed(WindowEvent e) {
            }

            @Override
            public void windowIconified(WindowEvent e) {
            }

            @Override
            public void windowDeiconified(WindowEvent e) {
            }

            @Override
            public void windowActivated(WindowEvent e) {
            }

            @Override
            public void windowDeactivated(WindowEvent e) {
            }
        });
        //close-key
        buttonCancel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        // The Escape binding is registered for the whole focused window, so it cancels no matter
        // which component holds focus.
        buttonCancel.getActionMap().put("escape", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                buttonCancelActionPerformed(e);
            }
        });
        //apply
        buttonApply.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
        // Enter applies from anywhere in the dialog, the same way Escape cancels.
        buttonApply.getActionMap().put("enter", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                buttonApplyActionPerformed(e);
            }
        });
    }

    /**
     * With apply true, collects the selected values in ascending index order. The cast relies on
     * the list data being the MutableSample array set in askUserForSamples. With apply false,
     * sends an immutable empty list. Every listener receives the same list instance.
     */
    private void publishChosenSamples(boolean apply) {
        List<MutableSample> result;
        if (apply) {
            result = new Vector<MutableSample>();
            for (Object o : this.listSamples.getSelectedValues()) {
                MutableSample s = (MutableSample) o;
                result.add(s);
            }
        } else {
            result = Collections.<MutableSample>emptyList();
        }
        for (SampleChooserListener listener : listeners) {
            listener.onUserChoseSamples(result);
        }
    }

    private void initComponents() {
        panelButtons = new JPanel();
        buttonApply = new JButton();
        buttonCancel = new JButton();
        jScrollPane1 = new JScrollPane();
        listSamples = new JList();

        // Only the window close button uses this. Apply and Cancel just hide the dialog, so it can
        // be shown again.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        buttonApply.setText("Apply");
        buttonApply.setPreferredSize(new Dimension(75, 29));
        buttonApply.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                buttonApplyActionPerformed(evt);
            }
        });
        panelButtons.add(buttonApply);

        buttonCancel.setText("Cancel");
        buttonCancel.setPreferredSize(new Dimension(75, 29));
        buttonCancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                buttonCancelActionPerformed(evt);
            }
        });
        panelButtons.add(buttonCancel);

        // This placeholder model is replaced when askUserForSamples calls setListData.
        listSamples.setModel(new DefaultListModel());
        listSamples.setToolTipText("<html>\nSelect the samples you want to view and work on.<p/>\nMultiple samples can be selected by holdingt CTRL<p/>\nwhile clicking.\n</html>");
        listSamples.setCellRenderer(new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Each cell shows the sample's short HTML view, and its tooltip shows the full
                // view, both wrapped in html tags so Swing renders them as HTML.
                Component res = super.getListCellRendererComponent(list, TextUtil.wrapInHtmlTags(((Sample) value).getShortView(ToStringMode.HTML)), index, isSelected, cellHasFocus);
                if (res instanceof JComponent) {
                    ((JComponent) res).setToolTipText(TextUtil.wrapInHtmlTags(TextUtil.tooltipify(((Sample) value).getView(ToStringMode.HTML))));
                }
                return res;
            }
        });
        listSamples.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
                listSamplesMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(listSamples);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The list and the button panel share one column: 297 wide by default, able to grow up to
        // 32767.
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING, layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(Alignment.TRAILING).addComponent(jScrollPane1, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 297, 32767).addComponent(panelButtons, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 297, 32767)).addContainerGap()));
        // Vertically, only the list stretches; the button panel stays at its preferred height.
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING, layout.createSequentialGroup().addContainerGap().addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 231, 32767).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(panelButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap()));

        pack();
    }

    private void buttonApplyActionPerformed(ActionEvent evt) {
        publishChosenSamples(true);
        // Hiding is queued on the event thread, so it runs after every listener has been notified
        // and the current event has finished. Only then does the blocked askUserForSamples call
        // return.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                setVisible(false);
            }
        });
    }

    private void buttonCancelActionPerformed(ActionEvent evt) {
        publishChosenSamples(false);
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                setVisible(false);
            }
        });
    }

    /**
     * With several rows selected, getSelectedIndex gives the lowest one, so only a double click
     * inside that row's bounds applies.
     */
    private void listSamplesMouseClicked(MouseEvent evt) {
        if (evt.getClickCount() > 1) {
            Rectangle box = this.listSamples.getCellBounds(this.listSamples.getSelectedIndex(), this.listSamples.getSelectedIndex());
            // no cell bounds when nothing is selected
            if (box != null && box.contains(evt.getPoint())) {
                buttonApplyActionPerformed(new ActionEvent(this, 0, ""));
            }
        }
    }
}
