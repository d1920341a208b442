// Stand-in for the IntelliJ Platform: OnePixelSplitter, a splitter with a one-pixel divider, written from the plug-in's call sites.
package com.intellij.ui;

public class OnePixelSplitter extends JBSplitter {
    public OnePixelSplitter(boolean vertical, String proportionKey, float defaultProportion) {
        super(vertical, proportionKey, defaultProportion);
        init();
    }

    public OnePixelSplitter(boolean vertical, float proportion) {
        super(vertical, proportion);
        init();
    }

    public OnePixelSplitter(boolean vertical) {
        super(vertical);
        init();
    }

    public OnePixelSplitter() {
        super();
        init();
    }

    private void init() {
        // Only the drawn pixel of the divider can be grabbed here, whereas the platform's
        // one-pixel divider also reacts to the mouse in a wider zone around the line.
        splitPane.setDividerSize(1);
        if (splitPane.getUI() instanceof javax.swing.plaf.basic.BasicSplitPaneUI) {
            javax.swing.plaf.basic.BasicSplitPaneDivider divider = ((javax.swing.plaf.basic.BasicSplitPaneUI) splitPane.getUI()).getDivider();
            if (divider != null) {
                divider.setBorder(null);
                divider.setBackground(JBColor.border());
            }
        }
    }
}
