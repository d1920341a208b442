// Stand-in for the IntelliJ Platform: Splitter, two components split by a draggable divider (over JSplitPane), written from the plug-in's call sites.
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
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
        splitPane = new JSplitPane(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT) {
            // a splitter is no validate root: a revalidate inside it lays out the window above
            @Override
            public boolean isValidateRoot() {
                return false;
            }

            // Every layout places the divider by the proportion; divider moves made by the layout leave the proportion as it is.
            // With one side hidden the other takes the whole area (the split pane would only add the change of size to its old one).
            @Override
            public void doLayout() {
                adjusting = true;
                try {
                    super.doLayout();
                    int location = proportionLocation();
                    if (location >= 0 && location != getDividerLocation()) {
                        setDividerLocation(location);
                        super.doLayout();
                    }
                    boolean firstShown = first != null && first.isVisible(), secondShown = second != null && second.isVisible();
                    if (firstShown != secondShown) (firstShown ? first : second).setBounds(0, 0, getWidth(), getHeight());
                } finally {
                    adjusting = false;
                }
            }
        };
        splitPane.setBorder(null);
        splitPane.setContinuousLayout(true);
        splitPane.setResizeWeight(proportion);
        splitPane.setOpaque(false);
        splitPane.setTopComponent(null);
        splitPane.setBottomComponent(null);
        add(splitPane, BorderLayout.CENTER);
        splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, e -> {
            // only a drag between two shown sides sets the proportion
            if (adjusting || proportionLocation() < 0) return;
            int total = (isVertical() ? splitPane.getHeight() : splitPane.getWidth()) - splitPane.getDividerSize();
            float newValue = Math.max(0f, Math.min(1f, splitPane.getDividerLocation() / (float) total));
            float old = this.proportion;
            if (Math.abs(old - newValue) > 0.001f) {
                this.proportion = newValue;
                proportionChanged(newValue);
                firePropertyChange("proportion", old, newValue);
            }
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

    /** The divider's place for the proportion, each side kept at its minimum size when honoured; -1 while a side is missing. */
    private int proportionLocation() {
        int total = (isVertical() ? splitPane.getHeight() : splitPane.getWidth()) - splitPane.getDividerSize();
        if (total <= 0 || first == null || second == null || !first.isVisible() || !second.isVisible()) return -1;
        int location = Math.round(proportion * total);
        if (honorMinimumSize) {
            location = Math.max(location, extent(first.getMinimumSize()));
            location = Math.min(location, total - extent(second.getMinimumSize()));
        }
        return Math.max(0, location);
    }

    private int extent(Dimension size) {
        return isVertical() ? size.height : size.width;
    }

    public float getProportion() {
        return proportion;
    }

    public void setProportion(float proportion) {
        float old = this.proportion;
        this.proportion = Math.max(0f, Math.min(1f, proportion));
        splitPane.setResizeWeight(this.proportion);
        splitPane.revalidate();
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
        revalidate();
    }

    public JComponent getSecondComponent() {
        return second;
    }

    public void setSecondComponent(JComponent component) {
        second = component;
        splitPane.setBottomComponent(component);
        revalidate();
    }

    public boolean getHonorComponentsMinimumSize() {
        return honorMinimumSize;
    }

    public void setHonorComponentsMinimumSize(boolean honor) {
        honorMinimumSize = honor;
        splitPane.revalidate();
    }
}
