// Stand-in for the IntelliJ Platform: DialogBuilder (a dialog put together from a centre panel and OK/Cancel buttons), written from the plug-in's call sites.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.Action;
import javax.swing.JComponent;
import java.util.ArrayList;
import java.util.List;

public class DialogBuilder {
    private final Project project;
    private final List<Boolean> okOrCancel = new ArrayList<>();
    private String title;
    private JComponent centerPanel;

    public DialogBuilder(Project project) {
        this.project = project;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCenterPanel(JComponent centerPanel) {
        this.centerPanel = centerPanel;
    }

    public void addOkAction() {
        okOrCancel.add(Boolean.TRUE);
    }

    public void addCancelAction() {
        okOrCancel.add(Boolean.FALSE);
    }

    /** Shows the dialog modally; true when it was closed with OK. */
    public boolean showAndGet() {
        DialogWrapper dialog = new DialogWrapper(project) {
            {
                if (title != null) setTitle(title);
                init();
            }

            @Override
            protected JComponent createCenterPanel() {
                return centerPanel;
            }

            @Override
            protected Action[] createActions() {
                List<Action> actions = new ArrayList<>();
                for (Boolean ok : okOrCancel) actions.add(ok ? getOKAction() : getCancelAction());
                return actions.toArray(new Action[0]);
            }
        };
        return dialog.showAndGet();
    }
}
