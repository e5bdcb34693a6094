// Stand-in for the IDE platform's JBTable: a JTable with a visible row count and a readable grid setting.
package com.intellij.ui.table;

import java.awt.Dimension;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public class JBTable extends JTable {
    private int visibleRowCount = 8;

    public JBTable(TableModel model) {
        super(model);
    }

    public boolean getShowGrid() {
        return getShowHorizontalLines() && getShowVerticalLines();
    }

    public int getVisibleRowCount() {
        return visibleRowCount;
    }

    public void setVisibleRowCount(int rows) {
        visibleRowCount = rows;
        setPreferredScrollableViewportSize(new Dimension(getPreferredScrollableViewportSize().width, getRowHeight() * rows));
    }
}
