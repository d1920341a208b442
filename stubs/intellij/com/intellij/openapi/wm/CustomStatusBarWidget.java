// Stand-in for the IntelliJ Platform: a status bar widget that supplies its own component, written from the plug-in's call sites.
package com.intellij.openapi.wm;


import javax.swing.JComponent;

public interface CustomStatusBarWidget extends StatusBarWidget {
  JComponent getComponent();
}
