// Stand-in for the IntelliJ Platform: content being dragged between dock containers (e.g. an editor tab), written from the plug-in's call sites.
package com.intellij.ui.docking;


import javax.swing.Icon;
import java.awt.Dimension;
import java.awt.Image;

public interface DockableContent<T> {
  T getKey();

  Dimension getPreferredSize();

  default Icon getIcon() {
    return null;
  }

  default void close() {
  }
}
