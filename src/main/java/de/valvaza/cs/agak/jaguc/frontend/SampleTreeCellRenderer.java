package de.valvaza.cs.agak.jaguc.frontend;

import de.valvaza.cs.agak.jaguc.Viewable;
import de.valvaza.cs.agak.jaguc.data.stringize.ToStringMode;

import java.awt.Color;
import java.awt.Component;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A special renderer that is able to display trees built from samples, sample
 * runs and clusters. Uses a {@link SampleTree} as underlying model and
 * {@link Icons} to display the according graphics.
 *
 * Furthermore it rewrites the tooltip text of the cell component so that it
 * becomes a brief html-based description of the object that is currently hovered
 * over.
 *
 * @see Viewable
 *
 */
public class SampleTreeCellRenderer extends DefaultTreeCellRenderer {
    /**
     * Kinds without an entry, such as ROOT, fall back to the default tree icons.
     */
    static Map<SampleTree.Type, Icon> ICONS = new EnumMap<SampleTree.Type, Icon>(
            SampleTree.Type.class);

    static {
        ICONS.put(SampleTree.Type.IDSEQ, Icons.ICON_IDSEQ);
        ICONS.put(SampleTree.Type.SEQ, Icons.ICON_SEQ);
        ICONS.put(SampleTree.Type.CLUSTER, Icons.ICON_CLUSTER);
        ICONS.put(SampleTree.Type.SAMPLE_RUN, Icons.ICON_SAMPLERUN);
        ICONS.put(SampleTree.Type.SAMPLE, Icons.ICON_SAMPLE);
    }

    public SampleTreeCellRenderer() {
        super();

        super.setBackgroundNonSelectionColor(Color.WHITE);
        // With no selection background or border, a selected row shows only through its light gray
        // text.
        super.setBackgroundSelectionColor(null);
        super.setBackground(null);
        super.setBorderSelectionColor(null);

        super.setTextSelectionColor(Color.LIGHT_GRAY);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        final SampleTree sampleTree = (SampleTree) value;
        final Icon icon = ICONS.get(sampleTree.getType());
        // Every node except ROOT must hold content implementing Viewable, or this cast fails.
        String tooltip = sampleTree.getType() == SampleTree.Type.ROOT ? "Root node never shown"
                : ((Viewable) sampleTree.getContent()).getView(ToStringMode.HTML);
        // The drag hint is appended to every tooltip.
        tooltip += "<p/><p/><small><em>You can drag me to a text editor!</em></small>";
        // The icons must be set before the superclass call, because that call picks the leaf, open
        // or closed icon for this row.
        super.setOpenIcon(icon == null ? super.getDefaultOpenIcon() : icon);
        super.setClosedIcon(icon == null ? super.getDefaultClosedIcon() : icon);
        super.setLeafIcon(icon == null ? super.getDefaultLeafIcon() : icon);
        final String s = sampleTree.getType() == SampleTree.Type.ROOT ? "Root node never shown"
                : ((Viewable) sampleTree.getContent()).getShortView(ToStringMode.HTML);
        final Component res = super.getTreeCellRendererComponent(tree,
                TextUtil.wrapInHtmlTags(s),
                selected, expanded, leaf, row, hasFocus);

        // The tooltip is set after the superclass call, which returns the configured label.
        if (res instanceof JComponent) {
            ((JComponent) res).setToolTipText(TextUtil.wrapInHtmlTags(TextUtil.tooltipify(tooltip)));
        }

        return res;
    }
}
