/*
 * Listens for dynamic plugin unloads and, when CopilotPlugin.isCopilotPlugin recognises the
 * unloading plugin, removes Copilot inlays from the selected editor of each valid open project
 * before the unload goes ahead.
 */
package com.github.cyvotia;

import com.github.cyvotia.editor.CopilotEditorManager;
import com.github.cyvotia.editor.CopilotEditorUtil;
import com.github.cyvotia.editor.InlayDisposeContext;
import com.github.cyvotia.util.ApplicationUtil;
import com.intellij.ide.plugins.DynamicPluginListener;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Handles dispose of copilot at dynamic plugin unload cleanly
 */
public class CopilotPluginUnloadListener implements DynamicPluginListener {

    @Override
    public void beforePluginUnload(@NotNull IdeaPluginDescriptor pluginDescriptor, boolean isUpdate) {
        // Close editor-related things on plugin unload
        if (CopilotPlugin.isCopilotPlugin(pluginDescriptor)) {
            // Runs for both a plain unload and an update, since isUpdate is not consulted.
            disposeEditorInlays();
        }
    }

    private static void disposeEditorInlays() {

        // Dispose all remaining inlays
        final Iterable<Project> projects = ApplicationUtil.findValidProjects();

        for (final Project project : projects) {
            // Only the selected editor of each project is visited; inlays in other open editors
            // are not touched here.
            final Editor editor = CopilotEditorUtil.getSelectedEditorSafely(project);

            // A project with no selected editor yields null, and an already disposed editor is
            // skipped.
            if (editor != null && !editor.isDisposed()) {
                final CopilotEditorManager inlayManager = CopilotEditorManager.getInstance();
                // Passes UserAction as the dispose context so the inlays are removed as if the
                // user had dismissed them.
                inlayManager.disposeInlays(editor, InlayDisposeContext.UserAction); // forceful dispose
            }
        }
    }
}
