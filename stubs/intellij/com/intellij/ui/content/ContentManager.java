// Stand-in for the IntelliJ Platform: the list of contents of a tool window with a selection, written from the plug-in's call sites.
package com.intellij.ui.content;


import javax.swing.JComponent;

public interface ContentManager {
  void addContent(Content content);

  void addContent(Content content, int order);

  boolean removeContent(Content content, boolean dispose);

  void removeAllContents(boolean dispose);

  Content [] getContents();

  int getContentCount();

  Content getContent(int index);

  Content getContent(JComponent component);

  Content findContent(String displayName);

  int getIndexOfContent(Content content);

  Content getSelectedContent();

  Content [] getSelectedContents();

  void setSelectedContent(Content content);

  void setSelectedContent(Content content, boolean requestFocus);

  boolean isSelected(Content content);

  ContentFactory getFactory();

  void addContentManagerListener(ContentManagerListener listener);

  void removeContentManagerListener(ContentManagerListener listener);

  boolean isDisposed();
}
