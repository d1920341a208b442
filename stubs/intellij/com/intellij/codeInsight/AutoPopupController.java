// Stand-in for the IntelliJ Platform: schedules the completion popup after typing, written from the plug-in's call sites.
package com.intellij.codeInsight;

import com.intellij.codeInsight.completion.impl.CompletionPopup;
import com.intellij.injected.editor.EditorWindow;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import javax.swing.SwingUtilities;
import java.util.Map;
import java.util.WeakHashMap;

public class AutoPopupController {
    private static final Map<Project, AutoPopupController> INSTANCES = new WeakHashMap<>();

    protected AutoPopupController() {
    }

    public static synchronized AutoPopupController getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, p -> new AutoPopupController());
    }

    /** Shows the completion popup for the editor's caret, once the typed character is in the document. */
    public void scheduleAutoPopup(Editor editor) {
        Editor host = editor instanceof EditorWindow window ? window.getDelegate() : editor; // an injected fragment's popup shows in its host
        SwingUtilities.invokeLater(() -> CompletionPopup.show(host, true));
    }
}
