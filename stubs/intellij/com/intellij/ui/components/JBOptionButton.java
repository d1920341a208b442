// Stand-in for the IntelliJ Platform: JBOptionButton, a button for a main action with a drop-down of further actions, written from the plug-in's call sites.
package com.intellij.ui.components;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class JBOptionButton extends JButton {
    private static final int ARROW_AREA = 18;
    private Action[] options;

    public JBOptionButton(Action action, Action[] options) {
        super(action);
        setOptions(options);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (isArrowHit(e)) {
                    e.consume();
                    showPopup();
                }
            }
        });
    }

    private boolean isArrowHit(MouseEvent e) {
        return hasOptions() && e.getX() >= getWidth() - ARROW_AREA;
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        // a click on the arrow opens the option list instead of running the main action
        if (hasOptions() && e.getX() >= getWidth() - ARROW_AREA
                && (e.getID() == MouseEvent.MOUSE_RELEASED || e.getID() == MouseEvent.MOUSE_CLICKED)) {
            getModel().setArmed(false);
            getModel().setPressed(false);
            return;
        }
        super.processMouseEvent(e);
    }

    public Action[] getOptions() {
        return options == null ? new Action[0] : options.clone();
    }

    public void setOptions(Action[] options) {
        this.options = options == null ? new Action[0] : options.clone();
        Insets m = getMargin();
        if (m != null && hasOptions()) setMargin(new Insets(m.top, m.left, m.bottom, m.right + ARROW_AREA));
        repaint();
    }

    private boolean hasOptions() {
        return options != null && options.length > 0;
    }

    public void showPopup() {
        JPopupMenu menu = new JPopupMenu();
        for (Action a : options) menu.add(new JMenuItem(a));
        menu.show(this, 0, getHeight());
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (!hasOptions()) return;
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(getForeground());
            int x = getWidth() - ARROW_AREA;
            g2.drawLine(x, 5, x, getHeight() - 5);
            int cx = x + ARROW_AREA / 2, cy = getHeight() / 2;
            g2.fillPolygon(new int[]{cx - 4, cx + 4, cx}, new int[]{cy - 2, cy - 2, cy + 3}, 3);
        } finally {
            g2.dispose();
        }
    }
}
