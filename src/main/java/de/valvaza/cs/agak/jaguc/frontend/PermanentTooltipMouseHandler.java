package de.valvaza.cs.agak.jaguc.frontend;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ToolTipManager;

/**
 * Keeps the tooltip of the component it listens to up for as long as the mouse stays on it, and
 * shows it at once. Leaving the component restores the shared tooltip delays.
 */
public class PermanentTooltipMouseHandler extends MouseAdapter {

    private int savedInitialDelay;
    private int savedDismissDelay;
    private boolean saved = false;

    @Override
    public void mouseEntered(MouseEvent e) {
        final ToolTipManager manager = ToolTipManager.sharedInstance();
        if (!saved) {
            savedInitialDelay = manager.getInitialDelay();
            savedDismissDelay = manager.getDismissDelay();
            saved = true;
        }
        manager.setInitialDelay(0);
        manager.setDismissDelay(Integer.MAX_VALUE);
    }

    @Override
    public void mouseExited(MouseEvent e) {
        if (saved) {
            final ToolTipManager manager = ToolTipManager.sharedInstance();
            manager.setInitialDelay(savedInitialDelay);
            manager.setDismissDelay(savedDismissDelay);
            saved = false;
        }
    }
}
