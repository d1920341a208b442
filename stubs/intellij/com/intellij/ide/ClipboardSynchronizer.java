// Stand-in for the IntelliJ Platform: access to the system clipboard (an in-memory one when headless), written from the plug-in's call sites.
package com.intellij.ide;


import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * Reads and writes the system clipboard, but uses a private in-memory clipboard when headless,
 * when the system clipboard cannot be reached, or when it throws IllegalStateException.
 */
public final class ClipboardSynchronizer {
  private static final ClipboardSynchronizer ourInstance = new ClipboardSynchronizer();
  private final Clipboard myMemoryClipboard = new Clipboard("stand-in");

  public static ClipboardSynchronizer getInstance() {
    return ourInstance;
  }

  private Clipboard clipboard() {
    if (GraphicsEnvironment.isHeadless()) return myMemoryClipboard;
    try {
      return Toolkit.getDefaultToolkit().getSystemClipboard();
    }
    catch (Exception e) {
      return myMemoryClipboard;
    }
  }

  public void setContent(Transferable content, ClipboardOwner owner) {
    try {
      clipboard().setContents(content, owner);
    }
    catch (IllegalStateException e) {
      myMemoryClipboard.setContents(content, owner);
    }
  }

  public Transferable getContents() {
    try {
      return clipboard().getContents(this);
    }
    catch (IllegalStateException e) {
      return myMemoryClipboard.getContents(this);
    }
  }

  public Object getData(DataFlavor flavor) {
    Transferable contents = getContents();
    if (contents == null || !contents.isDataFlavorSupported(flavor)) return null;
    try {
      return contents.getTransferData(flavor);
    }
    catch (Exception e) {
      return null;
    }
  }
}
