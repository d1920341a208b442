// Stand-in for the IntelliJ Platform: copy/paste over the clipboard with a short history, written from the plug-in's call sites.
package com.intellij.openapi.ide;

import com.intellij.ide.ClipboardSynchronizer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CopyPasteManager {
  private static final CopyPasteManager ourInstance = new CopyPasteManager();
  private static final int HISTORY_SIZE = 20;

  private final List<Transferable> myHistory = new ArrayList<>();
  /**
   * No method here adds a listener, so contentChanged is never called, unlike the platform's
   * CopyPasteManager, which offers addContentChangedListener.
   */
  private final List<ContentChangedListener> myListeners = new CopyOnWriteArrayList<>();

  public static CopyPasteManager getInstance() {
    return ourInstance;
  }

  public void setContents(Transferable content) {
    Transferable old = getContents();
    ClipboardSynchronizer.getInstance().setContent(content, null);
    synchronized (myHistory) {
      myHistory.add(0, content);
      while (myHistory.size() > HISTORY_SIZE) myHistory.remove(myHistory.size() - 1);
    }
    for (ContentChangedListener listener : myListeners) listener.contentChanged(old, content);
  }

  public Transferable getContents() {
    return ClipboardSynchronizer.getInstance().getContents();
  }

  @SuppressWarnings("unchecked")
  public <T> T getContents(DataFlavor flavor) {
    return (T) ClipboardSynchronizer.getInstance().getData(flavor);
  }

  public interface ContentChangedListener {
    void contentChanged(Transferable oldTransferable, Transferable newTransferable);
  }
}
