package de.valvaza.cs.agak.jaguc.frontend.forms;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * A panel shown in the main window's content area. The window shows its icon and header above
 * it; a change of the header is announced as the bound property {@link #HEADER_PROPERTY}.
 */
public class ContentPanel extends JPanel {

    public static final String HEADER_PROPERTY = "header";

    private final Icon icon;
    private String header;

    public ContentPanel(Icon icon, String header) {
        this.icon = icon;
        this.header = header;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        final String old = this.header;
        this.header = header;
        firePropertyChange(HEADER_PROPERTY, old, header);
    }
}
