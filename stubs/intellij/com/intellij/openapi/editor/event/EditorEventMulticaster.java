// Stand-in for the IntelliJ Platform: listeners that hear the events of every editor and document, written from the plug-in's call sites.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.Disposable;

public interface EditorEventMulticaster {
    void addCaretListener(CaretListener listener);

    void addCaretListener(CaretListener listener, Disposable parentDisposable);

    void removeCaretListener(CaretListener listener);

    void addSelectionListener(SelectionListener listener);

    void addSelectionListener(SelectionListener listener, Disposable parentDisposable);

    void removeSelectionListener(SelectionListener listener);

    void addVisibleAreaListener(VisibleAreaListener listener);

    void addVisibleAreaListener(VisibleAreaListener listener, Disposable parentDisposable);

    void removeVisibleAreaListener(VisibleAreaListener listener);
}
