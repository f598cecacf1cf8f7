/*
 * Limits selection to at most one path. Each addition replaces the current selection, and when
 * several paths are given only the last one is kept.
 */
package de.valvaza.cs.agak.jaguc.frontend;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

public class SampleTreeSelectionModel extends DefaultTreeSelectionModel {

    @Override
    public void addSelectionPath(TreePath path) {
        super.setSelectionPath(path);
    }

    @Override
    public void addSelectionPaths(TreePath[] paths) {
        setSelectionPaths(paths);
    }

    @Override
    public void setSelectionPaths(TreePath[] paths) {
        final TreePath[] array;
        // An empty array clears the selection, for example `{a, b, c}` selects only c.
        if (paths.length > 0) {
            array = new TreePath[] { paths[paths.length - 1] };
        } else {
            array = new TreePath[0];
        }
        super.setSelectionPaths(array);
    }

}
