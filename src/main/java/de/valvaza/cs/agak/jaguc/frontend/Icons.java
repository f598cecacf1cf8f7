/*
 * Loads each icon once, as a shared static constant, from image resources on the classpath. Every
 * constant is created when Icons is first used, because all static initializers of a class run
 * together at that time. Callers such as HelpLabel and SampleTreeCellRenderer read these constants
 * directly instead of loading images themselves.
 */
package de.valvaza.cs.agak.jaguc.frontend;

import de.valvaza.cs.agak.jaguc.frontend.forms.Main;

import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Icons {
    /**
     * Resource paths start with a slash, so Main.class.getResource resolves them from the
     * classpath root rather than relative to Main's package. If a file is absent, getResource
     * returns null.
     */
    public static final Icon ICON_CONFIG = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/config.png"));
    public static final Icon ICON_SAMPLES = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/samples.png"));
    public static final Icon ICON_PRIMER = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/primer.png"));
    public static final Icon ICON_INFO = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/info.png"));
    public static final Icon ICON_ADD = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/add.png"));
    public static final Icon ICON_EDIT = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/wrench.png"));
    public static final Icon ICON_DELETE = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/delete.png"));
    public static final Icon ICON_OPEN = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/document-open.png"));
    public static final Icon ICON_NEW = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/document-new.png"));
    public static final Icon ICON_SAVE = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/document-save.png"));
    /**
     * Used by HelpLabel as its only visible content.
     */
    public static final Icon ICON_HELP = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/help.png"));
    public static final Icon ICON_OK = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/tick.png"));
    public static final Icon ICON_NOK = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/cross.png"));
    /**
     * A GIF rather than a PNG; ImageIcon can play an animated GIF when it is painted.
     */
    public static final Icon ICON_PROC = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/processing.gif"));
    public static final Icon ICON_CON = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/connected.png"));
    public static final Icon ICON_DISC = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/disconnected.png"));
    public static final Icon ICON_REFRESH = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/refresh.png"));
    public static final Icon ICON_PRINTER = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/printer.png"));
    public static final Icon ICON_CHARTSCALE = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/chartscale.png"));
    public static final Icon ICON_BESTFIT = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/best_fit.png"));
    public static final Icon ICON_SINGLETON_CLUSTER = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/singleton_cluster.png"));
    public static final Icon ICON_UNSPECIFIED = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/unspecified.png"));
    public static final Icon ICON_RESET = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/reset.png"));
    public static final Icon ICON_EXPAND = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/expand.png"));
    public static final Icon ICON_COLLAPSE = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/collapse.png"));
    public static final Icon ICON_ANIMATION = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/animation.png"));
    public static final Icon ICON_TREE = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/tree.png"));
    /**
     * ICON_SAMPLE, ICON_SAMPLERUN, ICON_CLUSTER, ICON_SEQ and ICON_IDSEQ are the icons that
     * SampleTreeCellRenderer maps to the tree node types.
     */
    public static final Icon ICON_SAMPLE = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/sample.png"));
    public static final Icon ICON_SAMPLERUN = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/sample_run.png"));
    public static final Icon ICON_CLUSTER = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/cluster.png"));
    public static final Icon ICON_CLUSTERRUN = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/cluster_run.png"));
    /**
     * ICON_SEQ is for ordinary sequence nodes, and ICON_IDSEQ is for the representative sequence
     * of a cluster.
     */
    public static final Icon ICON_SEQ = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/seq.png"));
    public static final Icon ICON_IDSEQ = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/id_seq.png"));
    /**
     * ICON_SEQUENCE and ICON_IDSEQUENCE load the same files as ICON_SEQ and ICON_IDSEQ. They are
     * separate ImageIcon instances, so comparing them with == gives false.
     */
    public static final Icon ICON_SEQUENCE = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/seq.png"));
    public static final Icon ICON_IDSEQUENCE = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/id_seq.png"));
    /**
     * Loads the same best_fit.png as ICON_BESTFIT, as its own ImageIcon instance.
     */
    public static final Icon ICON_CRITTER = new ImageIcon(Main.class
            .getResource("/de/valvaza/cs/agak/jaguc/frontend/best_fit.png"));
    /**
     * Static fields are initialized in textual order, so this line must stay below ICON_CRITTER.
     * If it were moved above, ICON_CRITTER would still be null here and getImage would throw. The
     * cast holds because ICON_CRITTER is created with new ImageIcon.
     */
    public static final Image JAGUC_MAIN_ICON = ((ImageIcon) ICON_CRITTER)
            .getImage();
}
