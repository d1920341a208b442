// Stand-in for the IntelliJ Platform: Splitter, two components split by a draggable divider (over JSplitPane), written from the plug-in's call sites.
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;
import java.awt.Dimension;

public class Splitter extends JPanel {
    protected final JSplitPane splitPane;
    private JComponent first;
    private JComponent second;
    private float proportion;
    private boolean honorMinimumSize = false;
    private boolean adjusting = false;

    public Splitter(boolean vertical, float proportion) {
        super(new BorderLayout());
        this.proportion = proportion;
        splitPane = new JSplitPane(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setBorder(null);
        splitPane.setContinuousLayout(true);
        splitPane.setResizeWeight(proportion);
        splitPane.setOpaque(false);
        splitPane.setTopComponent(null);
        splitPane.setBottomComponent(null);
        add(splitPane, BorderLayout.CENTER);
        splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, e -> {
            if (adjusting) return;
            int total = isVertical() ? splitPane.getHeight() : splitPane.getWidth();
            total -= splitPane.getDividerSize();
            if (total <= 0) return;
            float newValue = Math.max(0f, Math.min(1f, splitPane.getDividerLocation() / (float) total));
            float old = this.proportion;
            if (Math.abs(old - newValue) > 0.001f) {
                this.proportion = newValue;
                proportionChanged(newValue);
                firePropertyChange("proportion", old, newValue);
            }
        });
        splitPane.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override public void componentResized(java.awt.event.ComponentEvent e) { applyProportion(); }
            @Override public void componentShown(java.awt.event.ComponentEvent e) { applyProportion(); }
        });
    }

    public Splitter(boolean vertical) {
        this(vertical, 0.5f);
    }

    public Splitter() {
        this(false, 0.5f);
    }

    protected void proportionChanged(float newValue) {}

    public boolean isVertical() {
        return splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT;
    }

    public void setOrientation(boolean vertical) {
        splitPane.setOrientation(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
    }

    private void applyProportion() {
        adjusting = true;
        try {
            splitPane.setResizeWeight(proportion);
            splitPane.setDividerLocation((double) proportion);
        } finally {
            adjusting = false;
        }
    }

    public float getProportion() {
        return proportion;
    }

    public void setProportion(float proportion) {
        float old = this.proportion;
        this.proportion = Math.max(0f, Math.min(1f, proportion));
        if (splitPane.getWidth() > 0 || splitPane.getHeight() > 0) {
            SwingUtilities.invokeLater(this::applyProportion);
        }
        if (old != this.proportion) {
            proportionChanged(this.proportion);
            firePropertyChange("proportion", old, this.proportion);
        }
    }

    public JComponent getFirstComponent() {
        return first;
    }

    public void setFirstComponent(JComponent component) {
        first = component;
        splitPane.setTopComponent(component);
        updateMinimumSizes();
        revalidate();
    }

    public JComponent getSecondComponent() {
        return second;
    }

    public void setSecondComponent(JComponent component) {
        second = component;
        splitPane.setBottomComponent(component);
        updateMinimumSizes();
        revalidate();
    }

    public boolean getHonorComponentsMinimumSize() {
        return honorMinimumSize;
    }

    public void setHonorComponentsMinimumSize(boolean honor) {
        honorMinimumSize = honor;
        updateMinimumSizes();
    }

    private void updateMinimumSizes() {
        if (!honorMinimumSize) {
            // Without honouring, the divider may squeeze either side down to nothing.
            if (first != null && !first.isMinimumSizeSet()) first.setMinimumSize(new Dimension(0, 0));
            if (second != null && !second.isMinimumSizeSet()) second.setMinimumSize(new Dimension(0, 0));
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        SwingUtilities.invokeLater(this::applyProportion);
    }
}
