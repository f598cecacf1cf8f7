/*
 * Label that shows only the help icon at a fixed 28-pixel square and attaches a
 * PermanentTooltipMouseHandler to its mouse events.
 */
package de.valvaza.cs.agak.jaguc.frontend;

import java.awt.Dimension;

import javax.swing.JLabel;

public class HelpLabel extends JLabel {
    public HelpLabel() {
        this.addMouseListener(new PermanentTooltipMouseHandler());
        setIcon(Icons.ICON_HELP);
        setIconTextGap(0);
        setPreferredSize(new Dimension(28, 28));
    }
}
