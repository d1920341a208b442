// Stand-in for the IntelliJ Platform: JBTable, a JTable with striped rows and an empty-table text, written from the plug-in's call sites.
package com.intellij.ui.table;

import com.intellij.ui.JBColor;
import com.intellij.util.ui.StatusText;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

public class JBTable extends JTable {
    private boolean striped = false;
    private final StatusText emptyText = new StatusText(this);
    private static final Color STRIPE = new JBColor(0xF2F4F7, 0x32353A);

    public JBTable() {
        this(new DefaultTableModel());
    }

    public JBTable(TableModel model) {
        super(model);
        setShowGrid(false);
        setFillsViewportHeight(true);
    }

    public boolean isStriped() {
        return striped;
    }

    public void setStriped(boolean striped) {
        this.striped = striped;
        repaint();
    }

    public StatusText getEmptyText() {
        return emptyText;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        if (striped && !isRowSelected(row) && c != null) {
            c.setBackground(row % 2 == 1 ? STRIPE : getBackground());
        }
        return c;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getRowCount() == 0) emptyText.paint(this, g);
    }
}
