// Stand-in for the IntelliJ Platform: DarculaComboBoxUI, the Darcula combo box look (over the basic combo box UI), written from the plug-in's call sites.
package com.intellij.ide.ui.laf.darcula.ui;

import javax.swing.plaf.basic.BasicComboBoxUI;

public class DarculaComboBoxUI extends BasicComboBoxUI {
    public DarculaComboBoxUI() {
        super();
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        comboBox.setBorder(new DarculaComboBoxBorder());
    }
}
