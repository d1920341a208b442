// Stand-in for the IntelliJ Platform: a plain commit dialog, opened by the VCS menu's Commit action: the local changes and new files (from `git status`), the commit message field with the Vcs.MessageActionGroup toolbar, and Commit, which runs `git add` and `git commit`.
package com.intellij.openapi.vcs.changes.ui;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsDataKeys;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.impl.LocalGit;
import com.intellij.openapi.vcs.ui.CommitMessage;
import com.intellij.vcs.commit.AbstractCommitWorkflowHandler;
import com.intellij.vcs.commit.CommitWorkflowUi;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The platform's commit dialog lets the user choose which changes and new files to include and
 * runs before-commit checks; this one has no selection and no checks, and commits everything it
 * lists.
 */
public class CommitDialog extends DialogWrapper {
    public static final String ACTION_ID = "CheckinProject";

    private final Project project;
    private final List<Change> changes;
    private final List<FilePath> unversioned;
    private final CommitMessage message = new CommitMessage();

    public CommitDialog(Project project) {
        super(project);
        this.project = project;
        ChangeListManager manager = ChangeListManager.getInstance(project);
        this.changes = new ArrayList<>(manager.getAllChanges());
        this.unversioned = new ArrayList<>(manager.getUnversionedFilesPaths());
        setTitle("Commit Changes");
        setModal(false);
        setOKButtonText("Commit");
        init();
    }

    @Override
    protected JComponent createCenterPanel() {
        List<String> paths = new ArrayList<>();
        for (Change change : changes) {
            ContentRevision revision = change.getAfterRevision() != null ? change.getAfterRevision() : change.getBeforeRevision();
            paths.add(revision.getFile().getPath());
        }
        for (FilePath file : unversioned) paths.add(file.getPath() + " (new)");
        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.add(new JScrollPane(new JList<>(paths.toArray(new String[0]))), BorderLayout.CENTER);
        JPanel messagePanel = new JPanel(new BorderLayout());
        messagePanel.setBorder(BorderFactory.createTitledBorder("Commit Message"));
        ActionToolbarImpl toolbar = new ActionToolbarImpl("CommitMessage", (ActionGroup)ActionManager.getInstance().getAction("Vcs.MessageActionGroup"), true);
        toolbar.setTargetComponent(message);
        messagePanel.add(toolbar, BorderLayout.NORTH);
        messagePanel.add(message, BorderLayout.CENTER);
        panel.add(messagePanel, BorderLayout.SOUTH);
        panel.setPreferredSize(new Dimension(560, 360));
        Handler handler = new Handler();
        DataManager.registerDataProvider(message, (DataProvider)dataId -> {
            if (VcsDataKeys.COMMIT_MESSAGE_CONTROL.is(dataId)) return message;
            if (VcsDataKeys.COMMIT_WORKFLOW_HANDLER.is(dataId)) return handler;
            if (CommonDataKeys.PROJECT.is(dataId)) return project;
            return null;
        });
        myPreferredFocusedComponent = message;
        return panel;
    }

    @Override
    protected ValidationInfo doValidate() {
        return message.getComment().isBlank() ? new ValidationInfo("Enter a commit message") : null;
    }

    @Override
    protected void doOKAction() {
        // Only the first git root is used, even when the project has several, while the platform
        // commits each root's changes in its own repository.
        List<Path> roots = LocalGit.findRoots(project);
        if (roots.isEmpty()) {
            setErrorText("The project is not in a git repository");
            return;
        }
        Path root = roots.get(0);
        List<String> add = new ArrayList<>(List.of("add", "-A", "--"));
        for (Change change : changes) {
            for (ContentRevision r : new ContentRevision[]{change.getBeforeRevision(), change.getAfterRevision()}) {
                if (r != null) add.add(root.relativize(Path.of(r.getFile().getPath())).toString());
            }
        }
        for (FilePath file : unversioned) add.add(root.relativize(Path.of(file.getPath())).toString());
        LocalGit.Result added = LocalGit.run(root, add.toArray(new String[0]));
        LocalGit.Result committed = added.ok() ? LocalGit.run(root, "commit", "-q", "-m", message.getComment()) : added;
        if (!committed.ok()) {
            setErrorText("git failed: " + committed.stderr.trim());
            return;
        }
        super.doOKAction();
    }

    /** What the commit UI includes: every local change and new file shown. */
    private final class Handler extends AbstractCommitWorkflowHandler<Object, CommitWorkflowUi> implements CommitWorkflowUi {
        @Override
        public Object getWorkflow() { return this; }

        @Override
        public CommitWorkflowUi getUi() { return this; }

        /**
         * Every listed change counts as included, since nothing in this dialog can be unchecked.
         */
        @Override
        public List<Change> getIncludedChanges() { return changes; }

        @Override
        public List<FilePath> getIncludedUnversionedFiles() { return unversioned; }
    }

    /** The VCS menu's Commit action. */
    public static final class ShowAction extends AnAction {
        public ShowAction() {
            super("Commit\u2026");
        }

        @Override
        public void actionPerformed(AnActionEvent e) {
            if (e.getProject() != null) new CommitDialog(e.getProject()).show();
        }

        @Override
        public void update(AnActionEvent e) {
            e.getPresentation().setEnabled(e.getProject() != null && !LocalGit.findRoots(e.getProject()).isEmpty());
        }
    }
}
