// Stand-in for the IntelliJ Platform: the contents of a tool window with a selection and listeners, written from the plug-in's call sites.
package com.intellij.ui.content.impl;

import com.intellij.openapi.Disposable;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.ui.content.ContentManagerListener;

import javax.swing.JComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentManagerImpl implements ContentManager {
  private final List<Content> myContents = new ArrayList<>();
  private final List<ContentManagerListener> myListeners = new CopyOnWriteArrayList<>();
  private Content mySelected;
  private boolean myDisposed;

  /**
   * The parent is ignored here, so disposing it leaves this manager undisposed; the platform's
   * manager registers itself under that parent with Disposer.
   */
  public ContentManagerImpl(Disposable parent) {
  }

  @Override
  public void addContent(Content content) {
    addContent(content, -1);
  }

  @Override
  public void addContent(Content content, int order) {
    int index;
    synchronized (this) {
      if (myContents.contains(content)) return;
      if (order < 0 || order > myContents.size()) myContents.add(content);
      else myContents.add(order, content);
      index = myContents.indexOf(content);
    }
    if (content instanceof ContentImpl impl) impl.setManager(this);
    ContentManagerEvent event = new ContentManagerEvent(this, content, index, ContentManagerEvent.ContentOperation.add);
    for (ContentManagerListener listener : myListeners) listener.contentAdded(event);
    if (mySelected == null) setSelectedContent(content);
  }

  @Override
  public boolean removeContent(Content content, boolean dispose) {
    int index;
    synchronized (this) {
      index = myContents.indexOf(content);
      if (index < 0) return false;
      myContents.remove(index);
    }
    if (content instanceof ContentImpl impl) impl.setManager(null);
    ContentManagerEvent event = new ContentManagerEvent(this, content, index, ContentManagerEvent.ContentOperation.remove);
    for (ContentManagerListener listener : myListeners) listener.contentRemoved(event);
    if (mySelected == content) {
      mySelected = null;
      Content next = getContent(Math.max(0, index - 1));
      if (next != null) setSelectedContent(next);
    }
    if (dispose) content.dispose();
    return true;
  }

  @Override
  public void removeAllContents(boolean dispose) {
    for (Content content : getContents()) removeContent(content, dispose);
  }

  @Override
  public synchronized Content [] getContents() {
    return myContents.toArray(new Content[0]);
  }

  @Override
  public synchronized int getContentCount() {
    return myContents.size();
  }

  @Override
  public synchronized Content getContent(int index) {
    return index >= 0 && index < myContents.size() ? myContents.get(index) : null;
  }

  @Override
  public synchronized Content getContent(JComponent component) {
    for (Content content : myContents) {
      if (content.getComponent() == component) return content;
    }
    return null;
  }

  @Override
  public synchronized Content findContent(String displayName) {
    for (Content content : myContents) {
      if (displayName.equals(content.getDisplayName())) return content;
    }
    return null;
  }

  @Override
  public synchronized int getIndexOfContent(Content content) {
    return myContents.indexOf(content);
  }

  @Override
  public Content getSelectedContent() {
    return mySelected;
  }

  @Override
  public Content [] getSelectedContents() {
    return mySelected == null ? new Content[0] : new Content[]{mySelected};
  }

  @Override
  public void setSelectedContent(Content content) {
    setSelectedContent(content, false);
  }

  @Override
  public void setSelectedContent(Content content, boolean requestFocus) {
    int index = getIndexOfContent(content);
    if (index < 0 || mySelected == content) return;
    mySelected = content;
    // Only one selection event is fired, tagged add, for the newly selected content; the platform
    // also fires a remove event for the content that lost the selection.
    ContentManagerEvent event = new ContentManagerEvent(this, content, index, ContentManagerEvent.ContentOperation.add);
    for (ContentManagerListener listener : myListeners) listener.selectionChanged(event);
    if (requestFocus && content.getPreferredFocusableComponent() != null) content.getPreferredFocusableComponent().requestFocusInWindow();
  }

  @Override
  public boolean isSelected(Content content) {
    return mySelected == content;
  }

  @Override
  public ContentFactory getFactory() {
    return ContentFactory.getInstance();
  }

  @Override
  public void addContentManagerListener(ContentManagerListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void removeContentManagerListener(ContentManagerListener listener) {
    myListeners.remove(listener);
  }

  @Override
  public boolean isDisposed() {
    return myDisposed;
  }

  public void dispose() {
    myDisposed = true;
  }
}
