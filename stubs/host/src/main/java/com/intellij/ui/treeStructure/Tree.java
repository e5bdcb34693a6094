// Stand-in for the IDE platform's Tree: a JTree that shows its empty text when it has no rows.
package com.intellij.ui.treeStructure;

import com.intellij.util.ui.StatusText;
import java.awt.Graphics;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class Tree extends JTree {
    private final StatusText emptyText = new StatusText();

    public Tree(TreeModel model) {
        super(model);
    }

    public StatusText getEmptyText() {
        return emptyText;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getRowCount() == 0 || (!isRootVisible() && getModel().getChildCount(getModel().getRoot()) == 0)) {
            g.setColor(getForeground());
            g.drawString(emptyText.getText(), 8, getFontMetrics(getFont()).getAscent() + 8);
        }
    }
}
