// Stand-in for the IntelliJ Platform: keeps range markers of a document moving with its edits, written from the plug-in's call sites.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class RangeMarkerHolder implements DocumentListener {
    private static final Key<RangeMarkerHolder> KEY = Key.create("RangeMarkerHolder");
    private final List<RangeMarkerImpl> markers = new CopyOnWriteArrayList<>();

    static synchronized void track(DocumentImpl document, RangeMarkerImpl marker) {
        RangeMarkerHolder holder = document.getUserData(KEY);
        if (holder == null) {
            holder = new RangeMarkerHolder();
            document.putUserData(KEY, holder);
            document.addPriorityDocumentListener(holder);
        }
        holder.markers.add(marker);
    }

    @Override
    public void documentChanged(DocumentEvent event) {
        for (RangeMarkerImpl marker : markers) {
            if (!marker.isValid()) {
                markers.remove(marker);
                continue;
            }
            marker.documentChanged(event);
        }
    }
}
