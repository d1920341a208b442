// Stand-in for the IntelliJ Platform: AncestorListenerAdapter, an AncestorListener with empty methods, written from the plug-in's call sites.
package com.intellij.ui;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public abstract class AncestorListenerAdapter implements AncestorListener {
    @Override public void ancestorAdded(AncestorEvent event) {}
    @Override public void ancestorRemoved(AncestorEvent event) {}
    @Override public void ancestorMoved(AncestorEvent event) {}
}
