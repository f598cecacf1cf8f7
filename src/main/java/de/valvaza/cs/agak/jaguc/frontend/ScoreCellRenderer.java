/*
 * Renders the cells of a score table so that row 0 and column 0, which hold the symbols, look like
 * table headers, while every other cell shows a centred penalty with a tooltip naming its row and
 * column symbols.
 */
package de.valvaza.cs.agak.jaguc.frontend;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a {@link ScoreTableModel}: row 0 and column 0 hold the symbols and look like table
 * headers; every other cell is a centred penalty whose tooltip names the pair of symbols.
 */
public class ScoreCellRenderer extends DefaultTableCellRenderer {

    public ScoreCellRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        final boolean header = row == 0 || column == 0;
        // Header cells pass false for selection and focus, so the superclass never gives them the
        // selection highlight or focus border.
        final Component res = super.getTableCellRendererComponent(table, value,
                isSelected && !header, hasFocus && !header, row, column);
        final JLabel label = (JLabel) res;
        final Font font = table.getFont();
        if (header) {
            label.setFont(font.deriveFont(Font.BOLD));
            label.setBackground(UIManager.getColor("TableHeader.background"));
            label.setForeground(UIManager.getColor("TableHeader.foreground"));
            // The superclass hands back one reused label, so this clears a penalty tooltip left
            // from an earlier cell.
            label.setToolTipText(null);
        } else {
            label.setFont(font);
            // Selected cells keep the selection colours the superclass set.
            if (!isSelected) {
                label.setBackground(table.getBackground());
                label.setForeground(table.isEnabled() ? table.getForeground() : UIManager
                        .getColor("Label.disabledForeground"));
            }
            // For row 2, column 1 this names the symbol at (2, 0), then the one at (0, 1).
            label.setToolTipText("Penalty for aligning " + table.getValueAt(row, 0) + " to "
                    + table.getValueAt(0, column));
        }
        return res;
    }
}
