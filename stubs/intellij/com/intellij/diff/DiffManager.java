// Stand-in for the IntelliJ Platform: the diff entry point: embeddable request panels and a diff window, written from the plug-in's call sites.
package com.intellij.diff;

import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.tools.simple.SimpleDiffViewer;
import com.intellij.diff.util.DiffUserDataKeys;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.List;

public class DiffManager {
    private static final DiffManager INSTANCE = new DiffManager();

    public static DiffManager getInstance() { return INSTANCE; }

    /**
     * The window argument is ignored here, while the platform uses it as the window the panel
     * belongs to.
     */
    public DiffRequestPanel createRequestPanel(Project project, Disposable parent, Window window) {
        RequestPanel panel = new RequestPanel(project);
        if (parent != null) Disposer.register(parent, panel);
        return panel;
    }

    /** Opens a window with the side-by-side diff of the request. */
    public void showDiff(Project project, DiffRequest request) {
        RequestPanel panel = new RequestPanel(project);
        panel.setRequest(request);
        // The diff always opens in a non-modal dialog with no owner and a fixed size, while the
        // platform shows it in its own diff window or an editor tab, depending on settings.
        JDialog dialog = new JDialog((Window) null, request.getTitle());
        dialog.setModal(false);
        dialog.getContentPane().add(panel.getComponent());
        dialog.setSize(new Dimension(1000, 650));
        dialog.setLocationRelativeTo(null);
        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent e) { panel.dispose(); }
        });
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
    }

    private static final class RequestPanel implements DiffRequestPanel, Disposable {
        private final Project project;
        private final JPanel component = new JPanel(new BorderLayout());
        private SimpleDiffViewer viewer;

        RequestPanel(Project project) { this.project = project; }

        @Override
        public void setRequest(DiffRequest request) {
            if (viewer != null) viewer.dispose();
            component.removeAll();
            DiffContext context = new DiffContext() {
                @Override public Project getProject() { return project; }
                @Override public boolean isWindowFocused() { return component.isFocusOwner(); }
                @Override public boolean isFocusedInWindow() { return component.isFocusOwner(); }
                @Override public void requestFocusInWindow() { component.requestFocusInWindow(); }
            };
            // Every request gets the side-by-side viewer, while the platform chooses a diff tool
            // for each request from the user's settings, for example the unified one.
            viewer = new SimpleDiffViewer(context, request);
            viewer.init();
            List<AnAction> actions = request.getUserData(DiffUserDataKeys.CONTEXT_ACTIONS);
            if (actions != null && !actions.isEmpty()) {
                JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
                for (AnAction action : actions) {
                    toolbar.add(new ActionButton(action, action.getTemplatePresentation().clone(), "DiffToolbar", ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE));
                }
                component.add(toolbar, BorderLayout.NORTH);
            }
            component.add(viewer.getComponent(), BorderLayout.CENTER);
            component.revalidate();
            component.repaint();
        }

        @Override
        public JComponent getComponent() { return component; }

        @Override
        public void dispose() {
            if (viewer != null) viewer.dispose();
        }
    }
}
