// Stand-in for the IntelliJ Platform: the per-project manager of shell tabs in the Terminal tool window, written from the plug-in's call sites.
package org.jetbrains.plugins.terminal;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;

import javax.swing.JComponent;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class TerminalToolWindowManager {
    public static final String TOOL_WINDOW_ID = "Terminal";

    private static final Map<Project, TerminalToolWindowManager> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    private final Project project;

    private TerminalToolWindowManager(Project project) {
        this.project = project;
        ensureToolWindow();
    }

    /** The Terminal tool window belongs to the terminal plug-in, so it is registered with the first use of the manager. */
    private void ensureToolWindow() {
        ToolWindowManager manager = ToolWindowManager.getInstance(project);
        if (manager.getToolWindow(TOOL_WINDOW_ID) != null) return;
        manager.registerToolWindow(TOOL_WINDOW_ID, new ToolWindowFactory() {
            @Override
            public void createToolWindowContent(Project p, ToolWindow toolWindow) {
                if (toolWindow.getContentManager().getContents().length == 0) {
                    createShellWidget(p.getBasePath(), "Local", false, false);
                }
            }
        }, null, ToolWindowAnchor.BOTTOM);
    }

    public static TerminalToolWindowManager getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, TerminalToolWindowManager::new);
    }

    /** Starts a shell in {@code workingDirectory} and adds it as a tab named {@code tabName} of the Terminal tool window. */
    public ShellTerminalWidget createShellWidget(String workingDirectory, String tabName, boolean requestFocus, boolean deferSessionStartUntilUiShown) {
        ShellTerminalWidget widget = new ShellTerminalWidget(project, workingDirectory);
        Disposer.register(project, widget);
        ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID);
        if (toolWindow != null) {
            ContentManager contentManager = toolWindow.getContentManager();
            Content content = ContentFactory.getInstance().createContent(widget, tabName, false);
            contentManager.addContent(content);
            contentManager.setSelectedContent(content);
        }
        if (requestFocus) widget.requestFocusInWindow();
        return widget;
    }

    /** The shell widget shown in the tab, or null. */
    public static JComponent getWidgetByContent(Content content) {
        if (content == null) return null;
        JComponent component = content.getComponent();
        return component instanceof ShellTerminalWidget ? component : null;
    }
}
