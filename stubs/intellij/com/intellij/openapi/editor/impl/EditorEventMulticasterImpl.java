// Stand-in for the IntelliJ Platform: passes every editor's caret, selection and scrolling events to global listeners, written from the plug-in's call sites.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.*;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This stub keeps only caret, selection and visible-area listeners, while the platform's
 * multicaster also passes on document, mouse and other editor events from every editor.
 */
public class EditorEventMulticasterImpl implements EditorEventMulticaster {
    final List<CaretListener> caretListeners = new CopyOnWriteArrayList<>();
    final List<SelectionListener> selectionListeners = new CopyOnWriteArrayList<>();
    final List<VisibleAreaListener> visibleAreaListeners = new CopyOnWriteArrayList<>();

    @Override
    public void addCaretListener(CaretListener listener) {
        caretListeners.add(listener);
    }

    @Override
    public void addCaretListener(CaretListener listener, Disposable parentDisposable) {
        caretListeners.add(listener);
        Disposer.register(parentDisposable, () -> caretListeners.remove(listener));
    }

    @Override
    public void removeCaretListener(CaretListener listener) {
        caretListeners.remove(listener);
    }

    @Override
    public void addSelectionListener(SelectionListener listener) {
        selectionListeners.add(listener);
    }

    @Override
    public void addSelectionListener(SelectionListener listener, Disposable parentDisposable) {
        selectionListeners.add(listener);
        Disposer.register(parentDisposable, () -> selectionListeners.remove(listener));
    }

    @Override
    public void removeSelectionListener(SelectionListener listener) {
        selectionListeners.remove(listener);
    }

    @Override
    public void addVisibleAreaListener(VisibleAreaListener listener) {
        visibleAreaListeners.add(listener);
    }

    @Override
    public void addVisibleAreaListener(VisibleAreaListener listener, Disposable parentDisposable) {
        visibleAreaListeners.add(listener);
        Disposer.register(parentDisposable, () -> visibleAreaListeners.remove(listener));
    }

    @Override
    public void removeVisibleAreaListener(VisibleAreaListener listener) {
        visibleAreaListeners.remove(listener);
    }
}
