// Stand-in for the IntelliJ Platform: the event of a popup being shown or closed, written from the plug-in's call sites.
package com.intellij.openapi.ui.popup;


import java.util.EventObject;

public class LightweightWindowEvent extends EventObject {
  private final boolean myOk;

  public LightweightWindowEvent(JBPopup popup) {
    this(popup, false);
  }

  public LightweightWindowEvent(JBPopup popup, boolean ok) {
    super(popup);
    myOk = ok;
  }

  public boolean isOk() {
    return myOk;
  }

  public JBPopup asPopup() {
    return (JBPopup)getSource();
  }
}
